/*
 * Binds a list of movies into large carousel cards, each showing one cover image loaded with
 * Picasso. The constructor fetches the server base URL once from the service locator.
 * onBindViewHolder uses that URL to turn relative cover paths into absolute ones before showPic
 * loads them. Layout params set through setItemLayoutParams apply to every card created after the
 * call, and border_position decides which positions at the list ends are hidden.
 */
package tv.dalbenia.android.carousel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import eu.inmite.android.fw.SL;

import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.ServerApiService;

public class BigCarouselAdapter extends RecyclerView.Adapter<BigCarouselAdapter.ViewHolder> {
    private static String TAG = "BigCarouselAdapter";
    private Context mContext;
    private List<MovieEntity> mData;
    
    private ViewGroup.LayoutParams mItemLayoutParams;
    /**
     * Base URL put in front of cover paths that do not start with "http"; it stays unset if
     * getApiUrl throws ApiException, which is only printed.
     */
    private String mApiUrl;

    /**
     * Number of positions hidden at each end of the list; at 0, the check in onBindViewHolder
     * hides nothing.
     */
    private int border_position = 0;

    public BigCarouselAdapter(List<MovieEntity> data, Context context) {
        mContext = context;
        mData = data;

        try {
            mApiUrl = SL.get(mContext, ServerApiService.class).getApiUrl();
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflating with a null parent keeps the card's own root layout params from being applied,
        // so the card's size comes from mItemLayoutParams when it is set.
        final View v = View.inflate(parent.getContext(), R.layout.item_carousel_big, null);
        if (mItemLayoutParams != null) {
            v.setLayoutParams(mItemLayoutParams);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A recycled holder may have been hidden by an earlier bind, so its visibility is restored
        // first.
        holder.card_layout.setVisibility(View.VISIBLE);
        // The modulo maps the position onto the list; since getItemCount equals mData.size(),
        // position 3 of 5 items stays 3.
        final MovieEntity movieEntity = mData.get(position % mData.size());

        String coverImagePath = movieEntity.coverImageLandscape;
        if (TextUtils.isEmpty(coverImagePath)) {
            coverImagePath = movieEntity.coverImage;
        }
        if (!TextUtils.isEmpty(coverImagePath) && !coverImagePath.toLowerCase().startsWith("http")) {
            coverImagePath = mApiUrl + coverImagePath;
        }

        showPic(holder.item_image, coverImagePath);
        // With 10 items and border_position 2, positions 0, 1, 8 and 9 are hidden, though their
        // images are still loaded.
        if(position < border_position || position > (getItemCount() - border_position - 1)) {
            holder.card_layout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setItemLayoutParams(ViewGroup.LayoutParams itemLayoutParams) {
        mItemLayoutParams = itemLayoutParams;
    }

    private void showPic(ImageView imgView, String url) {
        // A null or empty URL clears the previous image in a recycled view, and Picasso is not
        // asked to load anything.
        if(TextUtils.isEmpty(url)) {
            imgView.setVisibility(View.VISIBLE);
            Picasso.with(mContext).cancelRequest(imgView);
            imgView.setImageDrawable(null);
        }else if (imgView != null) {
            Picasso pic = Picasso.with(mContext);
            pic.load(url).into(imgView);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout card_layout;
        public ImageView item_image;
        public ViewHolder(final View v) {
            super(v);
            this.card_layout = (LinearLayout) v.findViewById(R.id.itemLayout);
            this.item_image = (ImageView) v.findViewById(R.id.imageViewCover);
        }
    }
}
