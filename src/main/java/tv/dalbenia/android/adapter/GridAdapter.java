/*
 * Fixes the grid adapter to hide the type icon and to pick the subtitle from the layout id.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;

import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.view.GridItemView;

/**
 * The grid items handed to the detail pager. The subtitle follows the layout as in the carousels:
 * none for item_grid, by type for the enlarged and landscape cells.
 */
public class GridAdapter extends GridAdapterNew {

    public GridAdapter(Context context, List<MovieEntity> data, int layoutResId) {
        // For example item_grid gives SUBTITLE_NONE, while item_grid_landscape or any other layout
        // gives SUBTITLE_BY_TYPE.
        super(context, data, layoutResId,
                layoutResId == R.layout.item_grid ? GridItemView.SUBTITLE_NONE : GridItemView.SUBTITLE_BY_TYPE, false);
    }
}
