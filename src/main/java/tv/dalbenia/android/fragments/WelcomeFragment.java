/*
 * Builds the welcome screen as a vertical stack of rows from the list the server returns, and
 * rebuilds the whole stack on every completed load. refresh() restarts a loader that fetches the
 * list off the main thread, and onLoadFinished clears the container and adds one row per usable
 * entry in server order. A load starts from onViewCreated when start-up loading has finished, from
 * a content observer on the subscribed configuration, or from the global parental-lock message;
 * the recent-channels message only reorders the existing row. The big carousels share
 * mStateObserver, which onStart and onStop drive.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.WelcomeObject;
import tv.dalbenia.android.carousel.BigCarouselAdapter;
import tv.dalbenia.android.carousel.Carousel;
import tv.dalbenia.android.carousel.FragmentStateObserver;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.view.CarouselChannelsSmall;
import tv.dalbenia.android.view.CarouselSmall;
import tv.dalbenia.android.view.MyScrollView;

/**
 * Welcome screen (section "section_welcome"): the rows the server lists for it, top to bottom. A
 * horizontal carousel is the big rotating carousel, other carousels and grids are small carousels
 * whose "show all" opens WelcomeViewAllFragment, and the recent-channels placeholder is the row of
 * recently watched channels.
 */
public class WelcomeFragment extends AbsContentFragment implements LoaderManager.LoaderCallbacks<List<WelcomeObject>>,
		Handler.Callback, MyScrollView.OnScrollListener {

	/** Width of a big carousel item as a share of the display width; items are 16:9. */
	private static final float BIG_ITEM_WIDTH = 0.6f;

	/**
	 * Its vertical scroll position sets the action bar alpha, through onScroll and once when the
	 * menu is created.
	 */
	private MyScrollView vScrollView;
	/**
	 * Holds the rows; onLoadFinished empties it before each rebuild.
	 */
	private ViewGroup vContainer;
	/**
	 * The recent-channels row from the last build, or null when the last list had none; kept so
	 * the reorder message can update it in place.
	 */
	private CarouselChannelsSmall vRecentChannels;

	/** Starts and stops the rotation of the big carousels with the fragment. */
	private final FragmentStateObserver mStateObserver = new FragmentStateObserver();
	/**
	 * Delivers the configuration observer's callbacks on the looper of the thread that creates the
	 * fragment.
	 */
	private final Handler mHandler = new Handler();
	private ContentObserver mConfigurationObserver;
	/**
	 * Set only when a load is actually started, that is with a connection, and never reset. After
	 * that, configuration changes start no more loads, while explicit refreshes still do.
	 */
	private boolean mAlreadyLoaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed for onCreateOptionsMenu to run, which is where the action bar home and the scroll
		// listener are set up.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_genres, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		vScrollView = (MyScrollView) view.findViewById(R.id.scroll_view);
		vContainer = (ViewGroup) view.findViewById(R.id.genres_container);

		// Loads at once when start-up loading is done, otherwise when the subscribed configuration
		// arrives.
		if (ProjectBaseActivity.isLoadedAfterStart()) {
			refresh();
		}
		// Only a change that arrives before any load has started triggers one; later changes are
		// ignored because mAlreadyLoaded stays true.
		mConfigurationObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				if (!mAlreadyLoaded) {
					DebugLog.d("WelcomeFragment - load data after configuration changed");
					refresh();
				}
			}
		};
		// Registered per view and unregistered in onDestroyView, so a recreated view never leaves
		// two observers registered.
		getActivity().getContentResolver().registerContentObserver(
				Contract.getUriConfigurationSubscribed(getActivity().getApplicationContext()), false, mConfigurationObserver);
	}

	@Override
	public void onDestroyView() {
		getActivity().getContentResolver().unregisterContentObserver(mConfigurationObserver);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		mStateObserver.onFragmentStart();
	}

	@Override
	public void onStop() {
		mStateObserver.onFragmentStop();
		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		GlobalHandlerService gl = SL.get(activity, GlobalHandlerService.class);
		// The listeners follow attachment rather than the view, so handleMessage can run while no
		// view or row exists; it checks isAdded and vRecentChannels for that.
		gl.addListener(R.id.message_refresh_recent_channels_order, this);
		gl.addListener(R.id.message_parental_control_lock_changed, this);
	}

	@Override
	public void onDetach() {
		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);
		gl.removeListener(R.id.message_refresh_recent_channels_order, this);
		gl.removeListener(R.id.message_parental_control_lock_changed, this);
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome("section_welcome");
		// If the menu is built before onViewCreated has found the scroll view, neither the
		// listener nor the initial alpha is set.
		if (vScrollView != null) {
			vScrollView.setScrollListener(this);
			((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(vScrollView.getScrollY());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onScroll(int l, int t, int oldl, int oldt) {
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(t);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages after detachment are ignored; the method returns false in every case.
		if (!isAdded()) {
			return false;
		}
		if (msg.what == R.id.message_refresh_recent_channels_order) {
			if (vRecentChannels != null) {
				vRecentChannels.refreshOrder();
			}
		} else if (msg.what == R.id.message_parental_control_lock_changed) {
			// the server's rows depend on the parental lock
			refresh();
		}
		return false;
	}

	@Override
	public void refresh() {
		if (!isAdded()) {
			return;
		}
		super.refresh();
		// Without a connection nothing loads and mAlreadyLoaded stays false, so a later
		// configuration change can still start the first load.
		if (ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
			mAlreadyLoaded = true;
			// restartLoader discards any load still in flight, so the newest request supplies the
			// rows.
			getLoaderManager().restartLoader(R.id.loader_welcome, null, this);
		}
	}

	@Override
	public Loader<List<WelcomeObject>> onCreateLoader(int id, Bundle args) {
		return new AppAsyncTaskLoader<List<WelcomeObject>>(getActivity()) {
			@Override
			public List<WelcomeObject> loadInBackgroundImpl() {
				try {
					return SL.get(getContext(), ServerApiService.class).getWelComeScreen();
				} catch (ForbiddenAccessException e) {
					return new ArrayList<WelcomeObject>();
				} catch (ApiException e) {
					DebugLog.e("WelcomeFragment: load data failed", e);
					return null;
				}
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<WelcomeObject>> loader, List<WelcomeObject> data) {
		// A null result from a failed load keeps the rows already shown.
		if (!isAdded() || loader.getId() != R.id.loader_welcome || data == null) {
			return;
		}
		vContainer.removeAllViews();
		// Reset so that a list without the placeholder leaves no stale reference for the reorder
		// message.
		vRecentChannels = null;
		boolean recentChannels = false;
		for (WelcomeObject welcomeObject : data) {
			View row = null;
			// Placeholders other than recent channels give no row, and other types need at least
			// one entity. A horizontal carousel becomes the big carousel; a vertical carousel or
			// any grid becomes a small one.
			if (WelcomeObject.TYPE_PLACEHOLDER.equals(welcomeObject.type)) {
				if (WelcomeObject.RECENT_CHANNELS.equals(welcomeObject.placeholderType)) {
					recentChannels = true;
					row = createRecentChannels(welcomeObject.title);
				}
			} else if (welcomeObject.entities != null && welcomeObject.entities.size() > 0) {
				if (WelcomeObject.TYPE_CAROUSEL.equals(welcomeObject.type)
						&& WelcomeObject.ORIENTATION_HORIZONTAL.equals(welcomeObject.orientation)) {
					row = createBigCarousel(welcomeObject.entities);
				} else {
					row = createSmallCarousel(welcomeObject);
				}
			}
			// createRecentChannels returns null when no channel list exists, so that entry is
			// skipped.
			if (row != null) {
				vContainer.addView(row);
			}
		}
		// The player moves watched channels to the front only while the row is shown.
		SL.get(getActivity(), AppSettingsService.class).setChannelsCarouselEnabled(recentChannels);
	}

	@Override
	public void onLoaderReset(Loader<List<WelcomeObject>> loader) {
	}

	private View createSmallCarousel(WelcomeObject welcomeObject) {
		// Anything not horizontal, including a missing orientation, counts as portrait and uses
		// the enlarged grid item.
		boolean portrait = !WelcomeObject.ORIENTATION_HORIZONTAL.equals(welcomeObject.orientation);
		Bundle args = new Bundle();
		// The title and orientation are handed on for the row's "show all" target.
		args.putString(WelcomeViewAllFragment.SELECTED_OBJECT, welcomeObject.title);
		args.putBoolean(WelcomeViewAllFragment.IS_PORTRAIT, portrait);
		CarouselSmall carousel = (CarouselSmall) LayoutInflater.from(getActivity()).inflate(R.layout.view_carousel_small, null,
				false);
		carousel.setContentWithTitle(welcomeObject.title, welcomeObject.entities,
				portrait ? R.layout.item_grid_enlarged : R.layout.item_grid_landscape, WelcomeViewAllFragment.class, args, false);
		return carousel;
	}

	/**
	 * The recently watched channels; before anything was watched, the channels in their order.
	 */
	private View createRecentChannels(String title) {
		AppSettingsService settings = SL.get(getActivity(), AppSettingsService.class);
		List<String> channels = settings.getRecentChannelsOrder();
		// On first use, the full channel list is stored as the order so later reorders have a list
		// to work on. If the database gives no list, no row is built and nothing is stored.
		if (channels == null) {
			List<String> allChannels = SL.get(getActivity(), DbService.class).getAllChannelsList(false, true);
			if (allChannels == null) {
				return null;
			}
			// The row shows this LinkedList copy of the database list, and the same list is passed
			// to storeRecentChannelsOrder.
			channels = new LinkedList<String>(allChannels);
			settings.storeRecentChannelsOrder(channels);
		}
		vRecentChannels = (CarouselChannelsSmall) LayoutInflater.from(getActivity()).inflate(
				R.layout.view_carousel_channels_small, null, false);
		vRecentChannels.setContentWithTitle(title, channels);
		return vRecentChannels;
	}

	private View createBigCarousel(final List<MovieEntity> entities) {
		// Example: on a 1080 px wide display an item is 648 px wide and 648 * 9 / 16 = 364 px high
		// after integer division, which is also the carousel's height.
		int itemWidth = (int) (UIUtils.getDisplayWidth(getActivity()) * BIG_ITEM_WIDTH);
		int itemHeight = itemWidth * 9 / 16;

		// Passing mStateObserver ties this carousel's rotation to the fragment's start and stop.
		Carousel carousel = new Carousel(getActivity(), mStateObserver);
		carousel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
		BigCarouselAdapter adapter = new BigCarouselAdapter(entities, getActivity());
		// RecyclerView makes its own layout params for each item from these
		adapter.setItemLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
		carousel.setLayoutManager(new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, true));
		carousel.setAdapter(adapter);

		// A tap on an item opens its detail, as in the small carousels.
		final GestureDetector tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
		// The detector reports only single taps, and the listener always returns false, so scrolls
		// and flings still reach the carousel.
		carousel.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				if (tapDetector.onTouchEvent(e)) {
					View child = rv.findChildViewUnder(e.getX(), e.getY());
					if (child != null) {
						openDetail(entities, rv.getChildAdapterPosition(child));
					}
				}
				return false;
			}
		});
		return carousel;
	}

	private void openDetail(List<MovieEntity> entities, int position) {
		// Rejects NO_POSITION (-1), which comes from a child no longer bound to the adapter, and
		// any index outside the list.
		if (position < 0 || position >= entities.size()) {
			return;
		}
		// An item from a locked channel asks for the parental unlock instead of opening. Otherwise
		// the detail opens over the row's whole list at the tapped position.
		if (entities.get(position).isFromLockedChannel()) {
			((ProjectBaseActivity) getActivity()).performLockUnlockOperation();
		} else {
			((ProjectBaseActivity) getActivity()).openDetailFragment(new MovieAdapter(getActivity(), entities), position, null);
		}
	}
}
