/*
 * Feeds a list of MovieEntity rows to an AdapterView. Each row is inflated from a configurable
 * layout (list_item_movie_new by default), and a passed-in row is reused when there is one. The
 * row view binds itself: the interfaces it implements decide between position-aware,
 * fragment-aware and plain setData. setData swaps the list reference and the fragment, then asks
 * for a redraw.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.core.IMovieEntityView;
import tv.dalbenia.android.core.IMovieEntityViewWithFragment;
import tv.dalbenia.android.core.IMovieEntityViewWithPosition;

public class MovieAdapter extends BaseAdapter {

    private final Context mContext;
    private List<MovieEntity> mData;
    private Fragment mFragment;
    private int mLayoutResId = R.layout.list_item_movie_new;

    public MovieAdapter(Context context, List<MovieEntity> data) {
        mContext = context;
        mData = data;
    }

    /**
     * Uses the list held by the MoviesListEntity directly, and the fragment stays null.
     */
    public MovieAdapter(Context context, MoviesListEntity data) {
        mContext = context;
        mData = data.getEntities();
    }

    public MovieAdapter(Context context, List<MovieEntity> data, int layoutResourceId) {
        this(context, data);
        mLayoutResId = layoutResourceId;
    }

    public MovieAdapter(Context context, List<MovieEntity> data, Fragment fragment, int layoutResourceId) {
        this(context, data);
        mLayoutResId = layoutResourceId;
        mFragment = fragment;
    }

    public void setData(List<MovieEntity> moviesList) {
        // Passes null, so the one-argument form also clears any fragment set earlier.
        setData(moviesList, null);
    }

    public void setData(List<MovieEntity> moviesList, Fragment fragment) {
        mData = moviesList;
        mFragment = fragment;
        notifyDataSetChanged();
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
        // Row ids are the entities' own ids rather than positions.
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(mLayoutResId, viewGroup, false);
        }

        // The checks run in this order, so a view implementing both extended interfaces gets the
        // position variant. A root implementing none of the three fails the final cast with
        // ClassCastException.
        if (v instanceof IMovieEntityViewWithPosition) {
            ((IMovieEntityViewWithPosition) v).setData(mData.get(position), position);
        } else if (v instanceof IMovieEntityViewWithFragment) {
            ((IMovieEntityViewWithFragment) v).setData(mData.get(position), mFragment);
        } else {
            ((IMovieEntityView) v).setData(mData.get(position));
        }

        return v;
    }

    /**
     * Returns the list reference the adapter reads from, not a copy.
     */
    public List<MovieEntity> getmData() {
        return mData;
    }
}
