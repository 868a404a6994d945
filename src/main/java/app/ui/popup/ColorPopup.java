/*
 * Shows a popup list of four entries sharing one icon under an anchor, and reports the chosen
 * entry's position to listener. Each show rebuilds the list in loadItems and installs a fresh
 * ItemAdapter on the RecyclerView found in initViews. A row click goes through onItemClick, which
 * finds the item's position by equality. release detaches the adapter once the popup is dismissed.
 */
package app.ui.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.ScreenSizeUtil;
import app.resource.ids.ColorIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.MenuIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ColorPopup extends BasePopupWindow {

    public interface ItemSelectListener {

        void onSelected(int pos);
    }

    public static class Item {

        public final int iconRes;
        public final String title;

        public Item(int iconRes, String title) {
            this.iconRes = iconRes;
            this.title = title;
        }

        /**
         * indexOf in onItemClick depends on this. Two Items match when both icon and title are
         * equal, so if two entries shared both, a click on the second would report the first one's
         * position. Non-Item arguments fall back to identity comparison.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Item) {
                Item item = (Item) obj;
                return item.iconRes == iconRes && item.title.equals(title);
            }
            return super.equals(obj);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView label;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(ViewIds.O0);
            label = itemView.findViewById(ViewIds.i4);
        }
    }

    public static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        public final int spacing;

        public ItemSpacingDecoration(int spacingPx) {
            this.spacing = spacingPx;
        }

        /**
         * Sets a top offset on every row except adapter position 0, which gives gaps between rows
         * but none above the first.
         */
        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
            // 只在非第一个 item 添加 spacing
            if (parent.getChildAdapterPosition(view) != 0) {
                rect.top = spacing;
            }
        }
    }

    /**
     * Inner rather than static, so onItemClick can read the enclosing popup's listener. It
     * declares no abstract method, and loadItems creates it through an empty anonymous subclass.
     */
    public abstract class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        public final List<Item> items;
        public final ColorStateList tint;

        public ItemAdapter(List<Item> items, ColorStateList tint) {
            this.items = items;
            this.tint = tint;
        }

        /**
         * Reports the position found by equals, not the bound position. For example, the third
         * entry added in loadItems yields 2. If no listener is set at click time, the click is
         * ignored.
         */
        public final void onItemClick(Item item, View view) {
            ItemSelectListener listener = ColorPopup.this.listener;
            if (listener != null) {
                listener.onSelected(items.indexOf(item));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final Item item = items.get(position);
            holder.itemView.setOnClickListener(view -> onItemClick(item, view));
            holder.icon.setImageResource(item.iconRes);
            // The icon is set twice: first from the resource, then replaced by a copy tinted with
            // tint when that drawable loads. If it is null, the untinted resource stays.
            Drawable drawable = ContextCompat.getDrawable(holder.icon.getContext(), item.iconRes);
            if (drawable != null) {
                DrawableCompat.setTintList(drawable, tint);
                holder.icon.setImageDrawable(drawable);
            }
            holder.label.setText(item.title);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                                          .inflate(LayoutIds.w, parent, false);
            return new ItemViewHolder(view);
        }
    }

    public RecyclerView recyclerView;
    /**
     * Read at click time, so it can be assigned or changed after show.
     */
    public ItemSelectListener listener;
    public ItemAdapter adapter;
    public final ColorStateList tintColors;

    @SuppressLint("UseCompatLoadingForColorStateLists")
    public ColorPopup(Context context) {
        super(context, LayoutIds.x, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null);
        // Assigned only after the super constructor has run initViews, so it is first usable from
        // loadItems onward.
        tintColors = context.getResources().getColorStateList(ColorIds.b);
    }

    @Override
    public void initViews() {
        recyclerView = Objects.requireNonNull(contentView,
                "mContentView is null!").findViewById(ViewIds.b2);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // 16 dp converted to pixels, used as the gap above every row except the first.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(ScreenSizeUtil.dpToPxScaled(16.0F)));
    }

    @Override
    public void bindListeners() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);
    }

    @Override
    public void release() {
        if (recyclerView != null) {
            // Detaching the adapter lets the RecyclerView drop its bound rows. The next show's
            // loadItems installs a new one.
            recyclerView.setAdapter(null);
        }
        adapter = null;
        Log.i("OperationsPopupWindow", "destroy");
    }

    @Override
    public void loadItems() {
        // Rebuilt on every show. Positions 0 to 3 follow this insertion order, and these positions
        // are what listener receives.
        List<Item> items = new ArrayList<>();

        items.add(new Item(MenuIds.z, context.getString(StringIds.stringIdLr1)));
        items.add(new Item(MenuIds.z, context.getString(StringIds.stringIdLu1)));
        items.add(new Item(MenuIds.z, context.getString(StringIds.stringIdLs1)));
        items.add(new Item(MenuIds.z, context.getString(StringIds.stringIdLt1)));

        adapter = new ItemAdapter(items, tintColors) {
        };
        recyclerView.setAdapter(adapter);
    }
}
