package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.dialog.RateVodDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.fragments.pin.PurchaseDialog;
import tv.dalbenia.android.guide.screens.GuideDetailActions;
import tv.dalbenia.android.guide.screens.GuideDetailSwipeClose;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;
import tv.dalbenia.android.view.MovieDetail;

/**
 * The item detail (view/MovieDetail) shown over the content under the tag "detail_fragment". It
 * shows the entity it was opened with, loads its full detail, and is the target of the PIN and
 * purchase dialogs its play button opens.
 */
public class DetailFragment extends Fragment implements PasswordDialog.PasswordDialogCallback,
		PurchaseDialog.PasswordDialogCallback, Handler.Callback, LoaderGroupCallback<List<MovieEntity>> {

	private static final String ARG_ENTITY = "entity";
	private static final String ARG_LOADED = "loaded";

	private final Handler mHandler = new Handler();
	private MovieDetail vDetail;
	private MovieEntity mEntity;
	private PlayButtonActions mPlayButtonActions;
	private boolean mPurchasePending;
	/** The user's reminders, which set the reminder toggle; null until loaded. */
	private List<MovieEntity> mReminders;

	/**
	 * @param loaded true when the entity is already the full detail
	 */
	public static DetailFragment newInstance(MovieEntity entity, boolean loaded) {
		DetailFragment fragment = new DetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ENTITY, entity);
		args.putBoolean(ARG_LOADED, loaded);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		GlobalHandlerService gh = SL.get(activity, GlobalHandlerService.class);
		gh.addListener(R.id.message_detail_refresh, this);
		gh.addListener(R.id.message_purchase_movie, this);
	}

	@Override
	public void onDetach() {
		GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
		gh.removeListener(R.id.message_detail_refresh, this);
		gh.removeListener(R.id.message_purchase_movie, this);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		vDetail = (MovieDetail) view.findViewById(R.id.movie_detail);
		showEntity((MovieEntity) getArguments().getSerializable(ARG_ENTITY));
		if (!getArguments().getBoolean(ARG_LOADED)) {
			loadDetail();
		}
		if (SL.get(getActivity(), SectionsConfigService.class).isSectionEnabled("my_reminders")) {
			getLoaderManager().initLoader(R.id.loader_my_events_detail, null, new ContentLoadersForMovies(getActivity(), this));
		}
		ProjectBaseActivity activity = (ProjectBaseActivity) getActivity();
		activity.showGuide(GuideDetailSwipeClose.class.getName(), GuideDetailSwipeClose.START_DELAY);
		activity.showGuide(GuideDetailActions.class.getName(), GuideDetailActions.START_DELAY);
	}

	private void showEntity(final MovieEntity entity) {
		mEntity = entity;
		vDetail.setData(entity);
		if (mReminders != null) {
			vDetail.setReminderEnabled(mReminders.contains(entity));
		}
		mPlayButtonActions = new PlayButtonActions(getActivity());
		mPlayButtonActions.initActions(entity, true, getActivity(), vDetail.getPlayButtonView(), this, false, true);
		vDetail.setOnPlayTrailerButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SL.get(getActivity(), PlayVideoService.class).playTrailer(mEntity, getActivity(), DetailFragment.this);
			}
		});
		View rating = vDetail.findViewById(R.id.movieRatingBar);
		// anonymous users cannot rate: MovieDetail has made the bar ignore touches
		if (rating != null && entity.isVod() && !SL.get(getActivity(), AppSettingsService.class).isAnonymUser()) {
			rating.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						RateVodDialog.show(getFragmentManager(), DetailFragment.this, mEntity.getId());
					}
					return true;
				}
			});
		}
	}

	@Override
	public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
		if (isAdded() && data != null) {
			mReminders = data;
			vDetail.setReminderEnabled(data.contains(mEntity));
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
	}

	/**
	 * Fetches the full detail of the shown entity and shows it when it arrives.
	 */
	private void loadDetail() {
		final MovieEntity shown = mEntity;
		final ServerApiService api = SL.get(getActivity(), ServerApiService.class);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final MovieEntity detail = api.getEntityDetail(shown.getId(), shown.getEntityType());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isAdded() && detail != null && shown == mEntity) {
								showEntity(detail);
							}
						}
					});
				} catch (ApiException e) {
					DebugLog.e("DetailFragment.loadDetail() failed", e);
				}
			}
		}, "DetailFragment").start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (!isAdded()) {
			return false;
		}
		if (msg.what == R.id.message_detail_refresh) {
			loadDetail();
		} else if (msg.what == R.id.message_purchase_movie && msg.arg1 == 1 && mPurchasePending) {
			mPurchasePending = false;
			ServerApiService.PurchasedEntityInfo info = (ServerApiService.PurchasedEntityInfo) msg.obj;
			String text = info != null && info.isOK()
					? getString(R.string.purchase_ok, DateTimeUtil.toDate(getActivity(), info.expirationTime) + ", "
							+ DateTimeUtil.formatTime(getActivity(), info.expirationTime))
					: getString(R.string.purchase_failed);
			MessageFragmentDialog.showMessage(getFragmentManager(), text);
			loadDetail();
		}
		return false;
	}

	/**
	 * PIN for playing: checked by the activity, then the play starts (see PlayButtonActions).
	 */
	@Override
	public boolean onPasswordAuthorize(String pin, int requestCode) {
		return mPlayButtonActions.onPasswordAuthorize(pin, requestCode);
	}

	@Override
	public void onPasswordCancel(int requestCode) {
		mPlayButtonActions.onPasswordCancel(requestCode);
	}

	/**
	 * Purchase PIN: the purchase is sent; its result arrives as message_purchase_movie.
	 */
	@Override
	public boolean onPasswordAuthorize(String pin, int requestCode, int entityId) {
		if (requestCode != PlayButtonActions.PURCHASE_PIN || ((ProjectBaseActivity) getActivity()).getService() == null) {
			return false;
		}
		mPurchasePending = true;
		((ProjectBaseActivity) getActivity()).getService().purchaseVodEntity(entityId, pin);
		return true;
	}
}
