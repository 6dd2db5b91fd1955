/*
 * Turns a list of MovieEntity items into grid cells. getView inflates the constructor's layout
 * when no view is recycled and gives each cell its item with the subtitle kind and type icon flag,
 * both fixed at construction. getItemId takes the entity id, so ids follow the items rather than
 * their positions. getItemWidth gives callers the cell width for sizing the grid, from the
 * settings first and the dimen resources second.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import eu.inmite.android.fw.SL;

import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.view.GridItemView;

/**
 * Binds MovieEntity items to GridItemView cells of the VOD and EPG grids. The list passed in is
 * kept, not copied: callers change it and then call notifyDataSetChanged.
 */
public class GridAdapterNew extends BaseAdapter {

    private final Context mContext;
    private List<MovieEntity> mData;
    private final int mLayoutId;
    /**
     * One of the GridItemView.SUBTITLE_* constants.
     */
    private final int mSubitemType;
    private final boolean mTypeIconVisible;

    public GridAdapterNew(Context context, List<MovieEntity> data, int layoutResId, int subitemType, boolean typeIconVisible) {
        mContext = context;
        mData = data;
        mLayoutId = layoutResId;
        mSubitemType = subitemType;
        mTypeIconVisible = typeIconVisible;
    }

    public void updateResults(List<MovieEntity> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Returns the layout id fixed at construction; getItemWidth uses it to choose between the
     * landscape and the normal width.
     */
    public int getmLayoutId() {
        return mLayoutId;
    }

    /**
     * The cell width in pixels stored in the settings for this layout; while none is stored (0),
     * the width from the dimen resources.
     */
    public int getItemWidth() {
        final AppSettingsService settings = SL.get(mContext, AppSettingsService.class);
        // Only item_grid_landscape counts as landscape; every other layout, the enlarged one
        // included, uses the normal width.
        final boolean landscape = mLayoutId == R.layout.item_grid_landscape;
        int width = landscape ? settings.getGridItemWidthLandscape() : settings.getGridItemWidth();
        // A negative stored width also falls back to the resource value.
        if (width <= 0) {
            width = mContext.getResources().getDimensionPixelSize(landscape ? R.dimen.grid_item_width_landscape : R.dimen.grid_item_width);
        }
        return width;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(mLayoutId, viewGroup, false);
        }
        // The item_grid layouts have a GridItemView root.
        ((GridItemView) v).setData(mData.get(position), mSubitemType, mTypeIconVisible);
        return v;
    }
}
