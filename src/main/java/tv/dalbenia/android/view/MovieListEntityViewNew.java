/*
 * Renders a movie as a list row inside a fragment and keeps its rental state, price and play
 * button current. setData binds the title, the HTML description, a cover sized from the grid
 * width, the paused marker and the trailer button, and leaves the play button disabled.
 * updateRentalInformation then fills the rental line and, for VOD or OPVR entries, enables the
 * button with a play, buy or how-to-play label and tag. setPlayButtonActions hands the button,
 * entity and fragment from these calls to PlayButtonActions. Expiry throughout means the entity's
 * expirationTime lies before the current time.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityViewWithFragment;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.util.PlayButtonActions;

public class MovieListEntityViewNew extends LinearLayout implements IMovieEntityViewWithFragment {
    private final Context mContext;
	private MovieEntity mMovieEntity;
    private Fragment mFragment;

    private View vCoverLayout;
    private TextView vMovieName;
    private TextView vMovieDescription;
    private TextView vPlayBtn;
    private ImageView vMovieImage;
    private ImageView vMoviePaused;
    private TextView vPlayTrailerBtn;
    private TextView vMovieRentTimeValue;
    /**
     * Shared by all instances; the block in onFinishInflate fills them.
     */
    protected static String mSeparator;
    protected static boolean staticVariablesInitialized = false;
    /**
     * Colors for entities that have not expired; updateTextColor switches to textColorExpired once
     * the rental has lapsed.
     */
    private ColorStateList textColorPurchased;
    private ColorStateList textColorExpired;
	/**
	 * Current play-button action helper, replaced on each setPlayButtonActions call.
	 */
	private PlayButtonActions pba;

	public MovieListEntityViewNew(Context context) {
		super(context);
        mContext = context;
	}

	public MovieListEntityViewNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        mContext = context;
	}

	public MovieListEntityViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		if(isInEditMode()) return;
        vPlayBtn = (TextView) findViewById(R.id.btnPlayMovie);
        vPlayTrailerBtn = (TextView) findViewById(R.id.btnPlayTrailer);
        vMovieImage = (ImageView) findViewById(R.id.movieImage);
        vCoverLayout = findViewById(R.id.cover_layout);
        vMoviePaused= (ImageView) findViewById(R.id.imageViewPaused);
		vMovieName = (TextView) findViewById(R.id.movieName);
        vMovieDescription = (TextView) findViewById(R.id.movieDescription);
		vMovieRentTimeValue = (TextView) findViewById(R.id.mavieRentTimeValue);
        // The cover starts transparent until the loader fills it.
        vMovieImage.setImageResource(android.R.color.transparent);
        if(vMovieName != null) vMovieName.setText("");




		// Loads the separator and the two color state lists that updateTextColor reads.
		if (!staticVariablesInitialized) {
            synchronized (MovieListEntityViewNew.class) {
                if (!staticVariablesInitialized) {
                    mSeparator = " " + getContext().getString(R.string.separator) + " ";
                    textColorPurchased = getContext().getResources().getColorStateList(R.color.color_white_to_black);
                    textColorExpired = getContext().getResources().getColorStateList(R.color.color_gray_to_black);
                }
            }
        }
	}

	@Override
	public void setData(MovieEntity movieEntity, Fragment fragment) {
        // A null entity is ignored and the previous binding stays.
        if (movieEntity != null) {
            mFragment = fragment;
            mMovieEntity = movieEntity;
            try {
                vMovieName.setText(TextUtils.isEmpty(movieEntity.title) ? "" : movieEntity.title);
                // The play state defaults to play and disabled until updateRentalInformation
                // decides otherwise.
                vPlayBtn.setTag(R.string.play);
                vPlayBtn.setEnabled(false);
                if (vMovieDescription != null) {
                    if (!TextUtils.isEmpty(movieEntity.shortDescription)) {
                        vMovieDescription.setVisibility(View.VISIBLE);
                        // The description is HTML; the spannable buffer keeps its markup spans.
                        vMovieDescription.setText(Html.fromHtml(movieEntity.shortDescription), TextView.BufferType.SPANNABLE);
                    } else {
                        vMovieDescription.setVisibility(View.GONE);
                    }
                }
                setCoverLayoutSize();

                // An empty cover URL is passed as null.
                SL.get(getContext(), ImageLoaderService.class).displayImage( TextUtils.isEmpty(movieEntity.coverImage) ? null : movieEntity.coverImage, vMovieImage, ImageLoaderService.PORTRAIT_CROP);

                // The paused marker shows for any nonzero watch position.
                if (movieEntity == null || movieEntity.watchPosition == 0) {
                    vMoviePaused.setVisibility(View.GONE);
                } else {
                    vMoviePaused.setVisibility(View.VISIBLE);
                }

                if (movieEntity.trailer) {
                    // The listener reads mMovieEntity and mFragment when clicked, so it plays the
                    // trailer of whatever entity is bound at that moment.
                    vPlayTrailerBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DebugLog.i("Purchased play video trailer button clicked");
                            SL.get(getContext(), PlayVideoService.class).playTrailer(mMovieEntity, getContext(), mFragment);
                        }
                    });

                    vPlayTrailerBtn.setTextColor(getResources().getColorStateList(R.color.color_white_to_black));
                    vPlayTrailerBtn.setEnabled(true);
                } else {
                    // No trailer: the button is greyed out and disabled.
                    vPlayTrailerBtn.setTextColor(getResources().getColor(R.color.text_color_disabled));
                    vPlayTrailerBtn.setEnabled(false);
                }


                // Needs mMovieEntity set above, since expiry is computed from it.
                updateTextColor();
                // The rental line stays empty until updateRentalInformation runs.
                vMovieRentTimeValue.setText("");
            } catch (Exception ex) {
                DebugLog.wtf("Unknown error in Moview rendering", ex);
            }
        }
	}

    private void setCoverLayoutSize() {
        // A grid width of 220 and a spacing of 10 give a width of 200 and a height of 305, from
        // the 1.525 ratio.
        int padding = (int) (2 * getContext().getResources().getDimension(R.dimen.grid_row_spaces_width));
        int width = SL.get(getContext(), AppSettingsService.class).getGridItemWidth() - padding;
        int height = (int)(width * 1.525);
        ViewGroup.LayoutParams params = vCoverLayout.getLayoutParams();
        params.height = height;
        params.width = width;
        vCoverLayout.setLayoutParams(params);
    }

    /**
	 * Shows the remaining rental time or the rental price and updates the play button.
	 * @param movieEntity
	 */
	public void updateRentalInformation(MovieEntity movieEntity) {
		mMovieEntity = movieEntity;

		// Only VOD entries get a rental line; other types clear it.
		if(MovieEntity.TYPE_VOD.equalsIgnoreCase(movieEntity.getEntityType())) {
		    if (!isEntityExpired()) {
                long currentTimestamp = System.currentTimeMillis();
				long remaining = movieEntity.expirationTime - currentTimestamp;
				String remainingValue;
                String numberText;
				// More than an hour left: 5,400,000 ms is 1.5 h and rounds to 2. Exactly 3,600,000
				// ms falls to the minute branch and shows 60.
				if (remaining > 1000 * 60 * 60) { // show hours remaining. Rounded to the nearest integer
                    int rem = Math.round(remaining / (1000 * 60 * 60f));
					remainingValue = getContext().getResources().getQuantityString(R.plurals.length_in_hours, rem, rem);
					remainingValue = getContext().getString(R.string.movie_rent_remaining, remainingValue);
                    numberText = String.valueOf(rem);
				} else { // show whole minutes remaining
					// Truncated, so 150,000 ms shows 2 minutes.
					int rem = (int) (remaining / (1000 * 60));
					remainingValue = getContext().getResources().getQuantityString(R.plurals.length_in_minutes, rem, rem);
					remainingValue = getContext().getString(R.string.movie_rent_remaining, remainingValue);
                    numberText = String.valueOf(rem);
				}
                Spannable spannable = new SpannableString(remainingValue);
                // Text before and after the first occurrence of the number is shrunk to 70%, so
                // the number stands out.
                spannable.setSpan(new RelativeSizeSpan(0.7f), 0, remainingValue.indexOf(numberText), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.7f), remainingValue.indexOf(numberText) + numberText.length(), remainingValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                vMovieRentTimeValue.setText(spannable);
		    } else if (movieEntity.expirationPeriod != null && movieEntity.formattedPrices != null && movieEntity.formattedPrices.length > 0 && movieEntity.formattedPrices[0] != null) { //purchase or rent
                // Seconds become whole hours for the rent-price text, e.g. 172,800 gives 48.
                int expirationPeriod = movieEntity.expirationPeriod / 3600;
                String remainingValue = movieEntity.formattedPrices[0];
                // A second formatted price is appended in parentheses.
                if (movieEntity.formattedPrices.length > 1) {
                    remainingValue += " (" + movieEntity.formattedPrices[1] + ")";
                }
                String remainingGlobal = remainingValue + " " + getResources().getString(R.string.movie_rent_price, expirationPeriod);
                Spannable spannable = new SpannableString(remainingGlobal);
                // Only the text after the prices is shrunk to 70%.
                spannable.setSpan(new RelativeSizeSpan(0.7f), remainingValue.length(), remainingGlobal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                vMovieRentTimeValue.setText(spannable);

            } else {
                vMovieRentTimeValue.setText("");
            }
		} else { // not a VOD entity
			vMovieRentTimeValue.setText("");
		}

        // Made visible even when the text was cleared.
        vMovieRentTimeValue.setVisibility(View.VISIBLE);

		// Other entity types leave the button as setData left it, which is disabled.
		if (movieEntity.isVod() || movieEntity.isOpvr()) {
			vPlayBtn.setEnabled(true);

			// A lapsed rental with a positive price shows buy when the purchase feature is on and
			// how-to-play otherwise; the tag records which case applies.
			if (isEntityExpired() && movieEntity.price != null && movieEntity.price > 0) {
                if (SL.get(getContext(), SectionsConfigService.class).isFeatureEnabled("feature.purchase")) {
                    vPlayBtn.setText(getResources().getString(R.string.buy).toUpperCase());
                    vPlayBtn.setTag(R.string.buy);
                } else {
                    vPlayBtn.setText(getResources().getString(R.string.how_to_play).toUpperCase());
                    vPlayBtn.setTag(R.id.feature_purchase_disabled);
                }
			} else {
				vPlayBtn.setText(getResources().getString(R.string.play).toUpperCase());
				vPlayBtn.setTag(R.string.play);
			}

			vPlayBtn.setVisibility(View.VISIBLE);
		}
	}

	public void setPlayButtonActions() {
		// If the previous helper had its actions showing, the play button is hidden and the new
		// helper starts in the shown state, which keeps that state across rebinding.
		if(pba!=null && pba.isActionsShowed()) {
			vPlayBtn.setVisibility(View.INVISIBLE);
			pba = new PlayButtonActions(getContext());
			pba.setActionShowState(true);
		} else
			pba = new PlayButtonActions(getContext());

		// Uses the last bound entity, the fragment from setData and the constructor context.
		pba.initActions(mMovieEntity, true, mContext, vPlayBtn, mFragment, true, true);
	}

    private void updateTextColor() {
        // Expired entities get textColorExpired; both lists come from onFinishInflate.
        ColorStateList colors  = isEntityExpired() ? textColorExpired : textColorPurchased;
        vMovieName.setTextColor(colors);
        if (vMovieDescription != null) {
            vMovieDescription.setTextColor(colors);
        }
    }

    /**
     * Requires a bound entity; an expirationTime of 0 counts as expired because the remaining time
     * is negative.
     */
    private boolean isEntityExpired() {
        long currentTimestamp = System.currentTimeMillis();
        long remaining = mMovieEntity.expirationTime - currentTimestamp;
        return remaining < 0;
    }

    @Override
    public MovieEntity getData(){
        return mMovieEntity;
    }
}
