/*
 * Arguments give the item list and the start position; the pager builds one MovieDetail per page
 * into mPages. Whichever page is current becomes mEntity and vDetail through showEntity, which
 * wires the play button, the trailer and the rating. A page change, a refresh message or a
 * purchase result starts loadDetail on a worker thread, which posts the full entity back through
 * mHandler and replaces the list entry. GlobalHandlerService listeners are held from attach to
 * detach, and the reminders loader, when its section is enabled, feeds the reminder toggle.
 * mPurchasePending makes sure only a purchase this fragment sent produces a message here.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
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
 * The item detail shown over the content under the tag "detail_fragment": a pager of
 * view/MovieDetail pages, one per item of the list it was opened from, starting at the tapped one.
 * The page shown loads its full detail, and the fragment is the target of the PIN and purchase
 * dialogs its play button opens. A swipe to the right on the first page is left to the page's
 * MovieDetailContainer, which closes the detail.
 */
public class DetailFragment extends Fragment implements PasswordDialog.PasswordDialogCallback,
		PurchaseDialog.PasswordDialogCallback, Handler.Callback, LoaderGroupCallback<List<MovieEntity>> {

	private static final String ARG_ENTITIES = "entities";
	private static final String ARG_POSITION = "position";
	private static final String ARG_LOADED = "loaded";

	/**
	 * Bound to the looper of the thread that creates the fragment; loadDetail's worker posts its
	 * results through it.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Live MovieDetail views by pager position, filled in instantiateItem and removed in
	 * destroyItem. A position missing here has no page built.
	 */
	private final SparseArray<MovieDetail> mPages = new SparseArray<MovieDetail>();
	/**
	 * Entries are replaced in place by full details as loadDetail delivers them.
	 */
	private ArrayList<MovieEntity> mEntities;
	private ViewPager vPager;
	private MovieDetail vDetail;
	/**
	 * The item the play button, the trailer, the rating and the dialogs act on. showEntity sets it
	 * even when its page does not exist yet.
	 */
	private MovieEntity mEntity;
	private PlayButtonActions mPlayButtonActions;
	/**
	 * True from a sent purchase until its result message arrives. Purchase results this fragment
	 * did not ask for are ignored.
	 */
	private boolean mPurchasePending;
	/** The user's reminders, which set the reminder toggle; null until loaded. */
	private List<MovieEntity> mReminders;

	/**
	 * @param position the item to show first
	 * @param loaded true when that item is already the full detail
	 */
	public static DetailFragment newInstance(ArrayList<MovieEntity> entities, int position, boolean loaded) {
		DetailFragment fragment = new DetailFragment();
		Bundle args = new Bundle();
		// The list travels as a Serializable in the arguments and is read back in onViewCreated.
		args.putSerializable(ARG_ENTITIES, entities);
		args.putInt(ARG_POSITION, position);
		args.putBoolean(ARG_LOADED, loaded);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered for the whole attachment and removed in onDetach with the same ids, so
		// handleMessage guards with isAdded.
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

	@SuppressWarnings("unchecked")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mEntities = (ArrayList<MovieEntity>) getArguments().getSerializable(ARG_ENTITIES);
		vPager = new ViewPager(getActivity()) {
			// on the first page a swipe to the right is left to the page: its container closes the detail
			@Override
			protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
				// Returning true tells the pager a child can scroll, so the pager leaves the drag
				// alone. Example: current item 0 and dx 30 give true, and the drag goes to the
				// page.
				return getCurrentItem() == 0 && dx > 0 || super.canScroll(v, checkV, dx, x, y);
			}
		};
		((ViewGroup) view).addView(vPager);
		vPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mEntities.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page is added to the container here, as PagerAdapter requires.
				// isViewFromObject then matches it by identity.
				View page = LayoutInflater.from(getActivity()).inflate(R.layout.part_detail_page, container, false);
				container.addView(page);
				mPages.put(position, (MovieDetail) page.findViewById(R.id.movie_detail));
				mPages.get(position).setData(mEntities.get(position));
				// The current page can be built after setCurrentItem or after a page change, so
				// showEntity runs here as well. Without this, the first page shown would never get
				// its play button wired.
				if (position == vPager.getCurrentItem()) {
					showEntity(position);
				}
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object page) {
				container.removeView((View) page);
				// Removing the entry lets showEntity and loadDetail see that the position has no
				// view.
				mPages.remove(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object page) {
				return view == page;
			}
		});
		int position = getArguments().getInt(ARG_POSITION);
		vPager.setCurrentItem(position, false);
		// Added after setCurrentItem, so the start position is not reported here. Its showEntity
		// comes from instantiateItem and its load from the ARG_LOADED check below.
		vPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showEntity(position);
				loadDetail(position);
			}
		});
		// Only the start item can skip the fetch; pages reached by swiping are always fetched.
		if (!getArguments().getBoolean(ARG_LOADED)) {
			loadDetail(position);
		}
		// The loader's results arrive in onLoadGroupFinished. Without the section, mReminders
		// stays null and the toggle is never set.
		if (SL.get(getActivity(), SectionsConfigService.class).isSectionEnabled("my_reminders")) {
			getLoaderManager().initLoader(R.id.loader_my_events_detail, null, new ContentLoadersForMovies(getActivity(), this));
		}
		ProjectBaseActivity activity = (ProjectBaseActivity) getActivity();
		activity.showGuide(GuideDetailSwipeClose.class.getName(), GuideDetailSwipeClose.START_DELAY);
		activity.showGuide(GuideDetailActions.class.getName(), GuideDetailActions.START_DELAY);
	}

	/**
	 * Makes the item at the position the one the play button, the rating and the dialogs act on.
	 */
	private void showEntity(int position) {
		// mEntity is set before the null check, so the dialogs act on the new item even while its
		// page is still being laid out.
		mEntity = mEntities.get(position);
		vDetail = mPages.get(position);
		if (vDetail == null) {
			// its page is made when the pager lays it out
			return;
		}
		vDetail.setData(mEntity);
		if (mReminders != null) {
			vDetail.setReminderEnabled(mReminders.contains(mEntity));
		}
		// A new PlayButtonActions for each shown item, so the PIN callbacks reach the actions of
		// the current item.
		mPlayButtonActions = new PlayButtonActions(getActivity());
		mPlayButtonActions.initActions(mEntity, true, getActivity(), vDetail.getPlayButtonView(), this, false, true);
		vDetail.setOnPlayTrailerButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mEntity is read at click time, so the trailer of whatever item is current then
				// is played.
				SL.get(getActivity(), PlayVideoService.class).playTrailer(mEntity, getActivity(), DetailFragment.this);
			}
		});
		View rating = vDetail.findViewById(R.id.movieRatingBar);
		// anonymous users cannot rate: MovieDetail has made the bar ignore touches
		if (rating != null && mEntity.isVod() && !SL.get(getActivity(), AppSettingsService.class).isAnonymUser()) {
			rating.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Every touch action is consumed, so the bar never changes by itself; only
					// lifting the finger opens the rating dialog.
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
		// Null data keeps the previous reminders. Pages shown later take their toggle from
		// mReminders in showEntity.
		if (isAdded() && data != null) {
			mReminders = data;
			if (vDetail != null) {
				vDetail.setReminderEnabled(data.contains(mEntity));
			}
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
	}

	/**
	 * Fetches the full detail of the item at the position, and whether it is bookmarked, and shows
	 * them when they arrive.
	 */
	private void loadDetail(final int position) {
		// The item is captured so the result can later be checked against the list entry.
		final MovieEntity shown = mEntities.get(position);
		final ServerApiService api = SL.get(getActivity(), ServerApiService.class);
		final boolean anonymous = SL.get(getActivity(), AppSettingsService.class).isAnonymUser();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each request runs on a new thread and none is cancelled. Results from fast
					// swiping can therefore arrive in any order and are filtered on the UI thread.
					final MovieEntity detail = api.getEntityDetail(shown.getId(), shown.getEntityType());
					// Bookmarks are fetched only for signed-in users and only when a detail
					// arrived. The check relies on MovieEntity equality in contains.
					final boolean bookmark = !anonymous && detail != null && api.getMyBookmarks().contains(detail);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The result is dropped when the fragment is gone, when no detail
							// came, or when the entry is no longer the captured object. Example:
							// an earlier request for the same position finished first and already
							// replaced it.
							if (!isAdded() || detail == null || mEntities.get(position) != shown) {
								return;
							}
							mEntities.set(position, detail);
							// The current item goes through showEntity, so mEntity and the play
							// button use the full detail; other pages are only redrawn.
							if (position == vPager.getCurrentItem()) {
								showEntity(position);
							} else if (mPages.get(position) != null) {
								mPages.get(position).setData(detail);
							}
							if (mPages.get(position) != null) {
								mPages.get(position).setBookmarkEnabled(bookmark);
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
		// Listeners live from attach to detach, so a message can arrive while the fragment is not
		// added.
		if (!isAdded()) {
			return false;
		}
		if (msg.what == R.id.message_detail_refresh) {
			// A refresh reloads only the item on the current page.
			loadDetail(vPager.getCurrentItem());
		} else if (msg.what == R.id.message_purchase_movie && msg.arg1 != 2 && mPurchasePending) {
			// arg1 1: the server's answer, 0: no answer (2 is My movies' reload)
			mPurchasePending = false;
			ServerApiService.PurchasedEntityInfo info = (ServerApiService.PurchasedEntityInfo) msg.obj;
			// On success the text carries the expiry as a date, a comma and a time; otherwise
			// purchaseError picks the reason.
			String text = info != null && info.isOK()
					? getString(R.string.purchase_ok, DateTimeUtil.toDate(getActivity(), info.expirationTime) + ", "
							+ DateTimeUtil.formatTime(getActivity(), info.expirationTime))
					: getString(purchaseError(info));
			MessageFragmentDialog.showMessage(getFragmentManager(), text);
			// The current item is reloaded after either outcome.
			loadDetail(vPager.getCurrentItem());
		}
		return false;
	}

	/**
	 * The text for a purchase the server refused, as My movies shows it.
	 */
	private static int purchaseError(ServerApiService.PurchasedEntityInfo info) {
		// A null info (no answer) is looked up as code 0. Any code that matches none of the four
		// constants gets the generic failure text.
		int code = info == null ? 0 : info.responseCode;
		if (code == ServerApiService.PurchasedEntityInfo.SUBSCRIPTION_HAS_INSUFFICIENT_CREDIT) {
			return R.string.purchase_noCredit;
		} else if (code == ServerApiService.PurchasedEntityInfo.ENTITY_NOT_AVAILABLE) {
			return R.string.purchase_noPossibleToBuy;
		} else if (code == ServerApiService.PurchasedEntityInfo.PURCHASE_PIN_DOESNT_MATCH
				|| code == ServerApiService.PurchasedEntityInfo.PURCHASE_PIN_INVALID_DATA) {
			return R.string.purchase_badPIN;
		}
		return R.string.purchase_failed;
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
		// Only the purchase request code is handled, and only while the update service is bound.
		// Returning false leaves mPurchasePending unchanged.
		if (requestCode != PlayButtonActions.PURCHASE_PIN || ((ProjectBaseActivity) getActivity()).getService() == null) {
			return false;
		}
		// Set before sending, so handleMessage accepts the result that comes back.
		mPurchasePending = true;
		((ProjectBaseActivity) getActivity()).getService().purchaseVodEntity(entityId, pin);
		return true;
	}
}
