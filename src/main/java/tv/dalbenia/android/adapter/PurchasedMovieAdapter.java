/*
 * Lists purchased VOD titles and fills in each row's rental details from a background fetch.
 * DetailLoader walks the list and asks ServerApiService for each entity's VOD detail, one request
 * at a time. It stores each result (null on failure) in detailEntities under the map's own lock
 * and refreshes the adapter after every fetch. getView binds the row, copies price, expiration and
 * device data from any cached detail into the row's entity, and updates the row's rental display.
 * Cached details are kept across setData, so an entityId already fetched is not requested again.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import eu.inmite.android.fw.SL;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.core.IMovieEntityViewWithFragment;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.AsyncTask;
import tv.dalbenia.android.view.MovieListEntityViewNew;

public class PurchasedMovieAdapter extends BaseAdapter {

    private final Context mContext;
    private List<MovieEntity> mData;
    private Fragment mFragment;
    /**
     * An absent key means not fetched yet, and a null value means the fetch failed and won't be
     * retried. Every access locks on the map itself.
     */
    HashMap<Integer, MovieEntity> detailEntities = new HashMap<>();
    private int mLayoutResId = R.layout.list_item_movie_new;

    public PurchasedMovieAdapter(Context context, List<MovieEntity> data) {
        mContext = context;
        mData = data;
        new DetailLoader().execute();
    }

    /**
     * Starts no loader, so rows get no fetched details until setData is called.
     */
    public PurchasedMovieAdapter(Context context, MoviesListEntity data) {
        mContext = context;
        mData = data.getEntities();
    }

    public PurchasedMovieAdapter(Context context, List<MovieEntity> data, int layoutResourceId) {
        this(context, data);
        mLayoutResId = layoutResourceId;
        // this(context, data) has already started a loader, so a second one starts here. Its
        // containsKey check skips entries the first one has already stored.
        new DetailLoader().execute();
    }

    public PurchasedMovieAdapter(Context context, List<MovieEntity> data, Fragment fragment, int layoutResourceId) {
        this(context, data);
        mLayoutResId = layoutResourceId;
        mFragment = fragment;
        new DetailLoader().execute();
    }

    public void setData(List<MovieEntity> moviesList) {
        setData(moviesList, null);
    }

    public void setData(List<MovieEntity> moviesList, Fragment fragment) {
        mData = moviesList;
        mFragment = fragment;
        // Each call starts a loader over the new list; cached entries remain, so only unseen
        // entityIds are fetched.
        new DetailLoader().execute();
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
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(mLayoutResId, viewGroup, false);
        }
        MovieEntity me = mData.get(position);
        ((IMovieEntityViewWithFragment) v).setData(me, mFragment);

        MovieEntity detailEntity;
        boolean hasDetail;
        // Reading both under one lock tells a missing key (not loaded yet) apart from a stored
        // null (fetch failed).
        synchronized (detailEntities) {
            hasDetail = detailEntities.containsKey(me.entityId);
            detailEntity = detailEntities.get(me.entityId);
        }
        if (hasDetail) {
            // The row view must be a MovieListEntityViewNew here, and its rental text and play
            // actions are refreshed from the copied fields.
            if (detailEntity != null) {
                me.expirationPeriod = detailEntity.expirationPeriod;
                me.price = detailEntity.price;
                me.formattedPrices = detailEntity.formattedPrices;
                me.supportedDeviceTypes = detailEntity.supportedDeviceTypes;
                ((MovieListEntityViewNew) v).updateRentalInformation(me);
                ((MovieListEntityViewNew) v).setPlayButtonActions();
            } else {
                // After a failed fetch, price and expiration data are cleared, while
                // supportedDeviceTypes keeps its value.
                me.expirationPeriod = null;
                me.price = null;
                me.formattedPrices = null;
            }
        }
        return v;
    }

    /**
     * Uses the project's AsyncTask with no input or result, and progress serves only as a signal.
     */
    private class DetailLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread while reading mData and writing detailEntities, a plain
            // HashMap guarded by its own lock. Iteration stops if the list size changes, e.g. after
            // setData swaps in a list of a different length.
            Iterator<MovieEntity> iter = mData.iterator();
            int dataSize = mData.size();
            while (iter.hasNext() && dataSize == mData.size()) {
                MovieEntity me = iter.next();
                boolean loaded;
                synchronized (detailEntities) {
                    loaded = detailEntities.containsKey(me.entityId);
                }
                if (!loaded) {
                    MovieEntity entity = null;
                    try {
                        // One blocking request per uncached entity, in list order.
                        entity = SL.get(mContext, ServerApiService.class).getEntityDetail(me.entityId, MovieEntity.TYPE_VOD);

                    } catch (ApiException e) {
                        // The error is only logged, and null is still stored so the entry counts
                        // as loaded.
                        e.printStackTrace();
                    }
                    synchronized (detailEntities) {
                        detailEntities.put(me.entityId, entity);
                    }
                    // Each stored result fires onProgressUpdate, whose notifyDataSetChanged makes
                    // getView run again and apply it.
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            notifyDataSetChanged();
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

}
