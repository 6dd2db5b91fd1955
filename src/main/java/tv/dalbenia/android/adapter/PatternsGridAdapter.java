/*
 * Shows recording patterns in a grid, one RecordingsPatternView per PvrEntityPattern, and passes
 * the section key given at construction to every view. The row layout is chosen from the
 * behavior_landscapeCoverInEpgSections boolean resource when a view is first inflated, and
 * recycled views are reused as given. The list is held by reference and read on each getCount and
 * getItem.
 */
package tv.dalbenia.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.PvrEntityPattern;
import tv.dalbenia.android.view.RecordingsPatternView;

/**
 * Adapter for a grid of recording patterns.
 */
public class PatternsGridAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final String mSectionKey;
    private final List<PvrEntityPattern> mData;

    public PatternsGridAdapter(Activity activity, List<PvrEntityPattern> data, String sectionKey) {
        mActivity = activity;
        mData = data;
        mSectionKey = sectionKey;
    }

    @Override
    public View getView(int position, View convertedView, ViewGroup parent) {
        RecordingsPatternView v;
        // A recycled view is cast straight back, so only views created by this adapter may come
        // back here.
        if (convertedView != null) {
            v = (RecordingsPatternView) convertedView;
        } else {
            // The boolean resource can differ per configuration, and both layouts' roots must be
            // RecordingsPatternView for the cast below.
            int recordingsPatternItemLayout = mActivity.getResources().getBoolean(R.bool.behavior_landscapeCoverInEpgSections)
                    ? R.layout.item_recordings_pattern_landscape
                    : R.layout.item_recordings_pattern;
            v = (RecordingsPatternView) LayoutInflater.from(mActivity).inflate(recordingsPatternItemLayout, parent, false);
        }
        v.setData((PvrEntityPattern) getItem(position), mSectionKey);
        return v;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids don't tell items apart.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    public List<PvrEntityPattern> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }
}
