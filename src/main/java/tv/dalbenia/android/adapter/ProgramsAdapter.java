/*
 * Lists EPG programmes as MovieEntity rows. The programme airing right now gets the
 * list_item_epg_program_current layout, and every other row gets the configurable layout. getView
 * inflates a fresh row on every call and binds it through whichever entity-view interface the row
 * implements. Unlike MovieAdapter, setData keeps the list it already holds and refills it in
 * place.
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
import tv.dalbenia.android.view.ProgramTvItem;

public class ProgramsAdapter extends BaseAdapter {

    private final Context mContext;
    private List<MovieEntity> mData;
    private Fragment mFragment;
    private int mLayoutResId = R.layout.list_item_movie_new;

    /**
     * The list passed here is kept, and setData later clears and refills it, so the caller's list
     * changes with it.
     */
    public ProgramsAdapter(Context context, List<MovieEntity> data) {
        mContext = context;
        mData = data;
    }

    public ProgramsAdapter(Context context, MoviesListEntity data) {
        mContext = context;
        mData = data.getEntities();
    }

    public ProgramsAdapter(Context context, List<MovieEntity> data, int layoutResourceId) {
        this(context, data);
        mLayoutResId = layoutResourceId;
    }

    public ProgramsAdapter(Context context, List<MovieEntity> data, Fragment fragment, int layoutResourceId) {
        this(context, data);
        mLayoutResId = layoutResourceId;
        mFragment = fragment;
    }

    public void setData(List<MovieEntity> moviesList) {
        setData(moviesList, null);
    }

    public void setData(List<MovieEntity> moviesList, Fragment fragment) {
        // If no list is held yet, the argument is adopted. A different list is copied into the
        // existing one, while the same instance skips the copy and only triggers a redraw.
        if (mData == null) {
            mData = moviesList;
        } else if (mData != moviesList) {
            mData.clear();
            mData.addAll(moviesList);
        }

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
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {

        MovieEntity movieEntity = mData.get(position);

        // The current-programme layout is inflated whatever convertView holds.
        if (isEntityCurrent(movieEntity)) {
            v = LayoutInflater.from(mContext).inflate(R.layout.list_item_epg_program_current, viewGroup, false);
        } else if ((v != null) && (v instanceof ProgramTvItem)) {
            v = LayoutInflater.from(mContext).inflate(mLayoutResId, viewGroup, false);
        } else {
            v = LayoutInflater.from(mContext).inflate(mLayoutResId, viewGroup, false);
        }

        // The position and fragment interfaces are checked first, and a row implementing none of
        // the three fails the IMovieEntityView cast.
        if (v instanceof IMovieEntityViewWithPosition) {
            ((IMovieEntityViewWithPosition) v).setData(mData.get(position), position);
        } else if (v instanceof IMovieEntityViewWithFragment) {
            ((IMovieEntityViewWithFragment) v).setData(mData.get(position), mFragment);
        } else {
            ((IMovieEntityView) v).setData(movieEntity);
        }

        return v;
    }

    private boolean isEntityCurrent(MovieEntity movieEntity){
        // Strict bounds against System.currentTimeMillis, so timestamps are read as milliseconds.
        // With start 1000 and end 2000, the programme is current at 1500 but not at exactly 1000
        // or 2000.
        Long currentTime = System.currentTimeMillis();
        return movieEntity.getStartTimestamp() < currentTime && movieEntity.getEndTimestamp() > currentTime;
    }
}
