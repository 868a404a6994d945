/*
 * Shows a popup list of two file operations under an anchor and hands the chosen FileOperation to
 * listener. The mode field is read in loadItems during show and decides whether the second entry
 * opens uploads or downloads. Both modes list FILE_DELETE_ALL first, with a title that depends on
 * the mode. Rows carry their own action, so clicks need no position lookup. release detaches the
 * adapter after dismissal.
 */
package app.ui.popup;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.ScreenSizeUtil;
import app.file.ops.FileOperation;
import app.resource.ids.LayoutIds;
import app.resource.ids.MenuIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OperationsPopup extends BasePopupWindow {

    public interface ItemSelectListener {

        void onSelected(FileOperation operation);
    }

    /**
     * Pairs a row's icon and label with the FileOperation passed to the listener when that row is
     * clicked.
     */
    public static class Item {

        public final int iconRes;
        public final String title;
        public final FileOperation action;

        public Item(int iconRes, String title, FileOperation action) {
            this.iconRes = iconRes;
            this.title = title;
            this.action = action;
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
         * Adds a top offset to every row except adapter position 0, so spacing appears only
         * between rows.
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
     * Inner so onItemClick can read the enclosing popup's listener. loadItems creates it through
     * an empty anonymous subclass.
     */
    public abstract class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        public final List<Item> items;

        public ItemAdapter(List<Item> items) {
            this.items = items;
        }

        /**
         * Passes along the action stored in the clicked Item. Nothing happens when listener is
         * null at click time.
         */
        public final void onItemClick(Item item, View view) {
            ItemSelectListener listener = OperationsPopup.this.listener;
            if (listener != null) {
                listener.onSelected(item.action);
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
    public ItemSelectListener listener;
    public ItemAdapter adapter;
    /**
     * Must be set before show, because loadItems reads it then. 0 selects the upload pair; any
     * other value, negative ones included, selects the download pair.
     */
    public int mode;

    /**
     * The super constructor already runs initViews, so the RecyclerView exists when this
     * constructor returns. Items are not loaded until show.
     */
    public OperationsPopup(Context context) {
        // No DialogManager is passed.
        super(context, LayoutIds.x, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null);
    }

    @Override
    public void initViews() {
        recyclerView = Objects.requireNonNull(contentView,
                "mContentView is null!").findViewById(ViewIds.b2);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // 16 dp in pixels, used as the gap between rows.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(ScreenSizeUtil.dpToPxScaled(16.0F)));
    }

    @Override
    public void bindListeners() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void release() {
        if (recyclerView != null) {
            // Dropping the adapter releases the bound rows. The next show installs a new one.
            recyclerView.setAdapter(null);
        }
        adapter = null;
        Log.i("OperationsPopupWindow", "destroy");
    }

    @Override
    public void loadItems() {
        List<Item> items = new ArrayList<>();

        // Example: with mode 0 the list is FILE_DELETE_ALL then OPEN_UPLOAD_FILE. With mode 1 it
        // is FILE_DELETE_ALL then OPEN_DOWNLOAD_FILE, and each mode uses its own title strings.
        if (mode == 0) {
            items.add(new Item(MenuIds.n, context.getString(
                    StringIds.stringIdLh), FileOperation.FILE_DELETE_ALL));
            items.add(new Item(MenuIds.n, context.getString(
                    StringIds.stringIdLq1), FileOperation.OPEN_UPLOAD_FILE));
        } else {
            items.add(new Item(MenuIds.n, context.getString(
                    StringIds.stringIdLg), FileOperation.FILE_DELETE_ALL));
            items.add(new Item(MenuIds.n, context.getString(
                    StringIds.stringIdLp1), FileOperation.OPEN_DOWNLOAD_FILE));
        }

        adapter = new ItemAdapter(items) {
        };
        recyclerView.setAdapter(adapter);
    }
}
