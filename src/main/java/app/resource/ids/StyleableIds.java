package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * Resource ids by the names the code uses.
 */
public final class StyleableIds {

    public static final int[] MaxHeightRecyclerView = R.styleable.MaxHeightRecyclerView;

    public static final int maxHeight = R.styleable.MaxHeightRecyclerView_maxHeight;

    public static final int limitHeight = R.styleable.MaxHeightRecyclerView_limitHeight;
}
