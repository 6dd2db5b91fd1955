/*
 * Shows the user's purchased movies in a list that switches between an active mode and a history
 * mode from a button in the menu's action view. Both modes load through one
 * ContentLoadersForMovies, with this fragment as its group callback. History can be shown only
 * while the parental lock is open; otherwise the fragment asks the activity to unlock and waits
 * for a global lock-changed message. A confirmed PIN with request code 1 starts a purchase through
 * the activity's service and registers a global callback. That callback reports the result (arg1
 * 1), reloads the list (arg1 2) or reports failure (arg1 0). Mode and scroll position survive
 * recreation through the instance-state bundle.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.PurchasedMovieAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.pin.PurchaseDialog;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.ListViewWithScrollListener;

public class MyMoviesFragment extends AbsContentFragment implements LoaderGroupCallback<List<MovieEntity>>,
		Handler.Callback, PurchaseDialog.PasswordDialogCallback, MessageFragmentDialog.MessageFragmentDialogCallback {

	/**
	 * restartLoaders tests its argument against the literal 0, so this value must stay 0.
	 */
	private static final int MY_MOVIES_ACTIVE = 0;

	private static final int MY_MOVIES_HISTORY = 1;

	/**
	 * Milliseconds: the purchase progress dialog is dismissed after 40 s even if no purchase
	 * result arrives.
	 */
	public static final int PROGRESS_DIALOG_TIMEOUT = 40000;

	private TextView vEmptyContent;

	private ListViewWithScrollListener mListview;
	private ContentLoadersForMovies mContentLoader;
	private List<MovieEntity> mData;
	private PurchasedMovieAdapter mAdapter;
	/**
	 * Set only after a non-empty load; if the view is recreated on the same instance,
	 * onViewCreated then skips the forced reload.
	 */
	private boolean mAlreadyLoaded;
	private TextView menuItemShowHistory;
	private ProgressDialog progressDialog;
	private Handler mHandler;
	private Handler.Callback mProgressDialogCallback;
	private Handler.Callback mPurchasedCallback;
	/**
	 * -1 means no pending restore; a value read from saved state is applied once by
	 * onLoadGroupFinished and then reset to -1.
	 */
	private int scrollPosition = -1;
	private int mCurrentMode = MY_MOVIES_ACTIVE;
	/**
	 * True from the unlock request until the next lock-changed or lock-cancel message, so only an
	 * unlock this fragment asked for switches to history.
	 */
	private boolean waitingForUnlock = false;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_movies, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// get states from last state of fragment
			// - savedInstanceState is null when the fragment is called first
			// time
			mCurrentMode = savedInstanceState.getInt("mCurrentMode");
			// These keys must match the ones written in onSaveInstanceState.
			scrollPosition = savedInstanceState.getInt("scrollPosition");
		}

		vEmptyContent = (TextView) view.findViewById(R.id.contentMyMoviesEmpty);
		mListview = (ListViewWithScrollListener) view.findViewById(R.id.purchase_list);

		mListview.setDivider(null);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				((ProjectBaseActivity) getActivity()).openDetailFragment(parent.getAdapter(), position, null);
				FlurryHelper.logEvent("my_movies-entity-tapped");
			}
		});

		// Dismisses the purchase progress dialog; removing queued dismiss messages cancels the 40
		// s timeout once the real result has arrived.
		mProgressDialogCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(final Message msg) {
				if (isAdded()) {
					if (msg.what == R.id.message_dismiss_progress_dialog) {
						mHandler.removeMessages(R.id.message_dismiss_progress_dialog);
						try {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						} catch (Exception e) {
						}
					}
				}
				return false;
			}
		};
		// The handler is bound to the looper of the thread running onViewCreated, so the dismiss
		// runs on that thread.
		mHandler = new Handler(mProgressDialogCallback);

		// start loading data
		mContentLoader = new ContentLoadersForMovies(getActivity(), this);
		getLoaderManager().initLoader(R.id.loader_my_movies, null, mContentLoader);

		// restartLoaders passes the restored mode, so a saved history mode reloads history unless
		// the lock is closed.
		if (!mAlreadyLoaded) {
			restartLoaders(mCurrentMode);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// The history toggle is an action view with a button, so clicks go to the button and not
		// to onOptionsItemSelected.
		MenuItem itemShowHistory = menu.findItem(R.id.menu_show_history);
		if (itemShowHistory != null) {
			final View v = itemShowHistory.getActionView();
			if (v != null) {
				menuItemShowHistory = (TextView) v.findViewById(R.id.menuButton);
				if (menuItemShowHistory != null) {
					menuItemShowHistory.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View arg0) {
							changeShowHideHistory();
						}
					});
					setMenuHistoryText();
				}
			}
			itemShowHistory.setVisible(true);
		}

		((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome("my_purchased");

		super.onCreateOptionsMenu(menu, inflater);
	}

	private void changeShowHideHistory() {
		// Flips between the two modes; the lock check for history happens in setShowHideHistory.
		setShowHideHistory(mCurrentMode == MY_MOVIES_ACTIVE ? MY_MOVIES_HISTORY : MY_MOVIES_ACTIVE);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has found the menu button, so neither the mode nor
	 * the loaders change before then.
	 */
	private void setShowHideHistory(final int changeToMode) {
		if (menuItemShowHistory != null) {
			if (changeToMode == MY_MOVIES_HISTORY) {
				// The switch is deferred: handleMessage calls this method again with history once
				// the activity reports the lock as open.
				if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
					waitingForUnlock = true;
					((ProjectBaseActivity) getActivity()).performUnlockOperation();
				} else {
					mCurrentMode = MY_MOVIES_HISTORY;
					menuItemShowHistory.setText(getString(R.string.purchase_hide_history));
					// forceLoad makes the loader fetch again even when its data is already cached.
					getLoaderManager().restartLoader(R.id.loader_my_movies_history, null, mContentLoader).forceLoad();
				}
			} else {
				mCurrentMode = MY_MOVIES_ACTIVE;
				menuItemShowHistory.setText(getString(R.string.purchase_show_history));
				getLoaderManager().restartLoader(R.id.loader_my_movies, null, mContentLoader).forceLoad();
			}
		}
	}

	private void setMenuHistoryText() {
		if (menuItemShowHistory != null) {
			menuItemShowHistory.setText(getString(mCurrentMode == MY_MOVIES_ACTIVE ? R.string.purchase_show_history
					: R.string.purchase_hide_history));
		}
	}

	@Override
	public void refresh() {
		// Without a connection the refresh is skipped and the offline layout stays as it is.
		if (isAdded() && ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
			getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
			restartLoaders(mCurrentMode);
		}
	}

	/**
	 * The argument is a mode value; a closed lock always forces active mode, so history never
	 * loads while locked.
	 */
	private void restartLoaders(final int position) {
		// always check that parental lock is closed
		if (SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
			setShowHideHistory(MY_MOVIES_ACTIVE);
		} else {
			if (position == 0) {
				// MY_MOVIES_ACTIVE
				getLoaderManager().restartLoader(R.id.loader_my_movies, null, mContentLoader).forceLoad();
			} else {
				// MY_MOVIES_HISTORY
				getLoaderManager().restartLoader(R.id.loader_my_movies_history, null, mContentLoader).forceLoad();
			}
		}
	}

	@Override
	public void onLoadGroupFinished(final Loader<List<MovieEntity>> loader, final List<MovieEntity> data) {
		// Null or empty results take the else branch and show the empty-content text.
		if (isAdded() && data != null && data.size() > 0) {
			// Deduplication changes the loader's list in place before it is kept as mData.
			removeDuplicateEntities(data);
			mData = data;
			vEmptyContent.setVisibility(View.GONE); // set right visibility for
													// view

			if (mListview.getAdapter() == null) {
				mAdapter = new PurchasedMovieAdapter(getActivity(), mData, this, R.layout.list_item_movie_new);
				mListview.setAdapter(mAdapter);
			} else {
				mAdapter.setData(mData, this);
			}

			// The delayed post runs after the adapter change has been queued; resetting to -1
			// stops later loads from jumping back to the saved row.
			if (scrollPosition >= 0 && scrollPosition < mData.size()) {
				// used when we want to stay the same position as for last time
				// we don't want to scroll right to top
				mListview.postDelayed(new Runnable() {
					@Override
					public void run() {
						mListview.setSelection(scrollPosition);
						scrollPosition = -1;
					}
				}, 100);
			} else {
				if (mCurrentMode == MY_MOVIES_ACTIVE) {
					// always scroll to top
					mListview.postDelayed(new Runnable() {
						@Override
						public void run() {
							mListview.smoothScrollToPositionFromTop(0, 0);
						}
					}, 100);
				} else {
					// calculate not expired items
					final int purchasedCount;
					int i = 0;

					for (MovieEntity entity : data) {
						if (!isEntityExpired(entity))
							i++;
					}

					purchasedCount = i;

					// scroll to expired items in history
					mListview.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (purchasedCount < mAdapter.getCount()) {
								mListview.smoothScrollToPositionFromTop(purchasedCount, 0);
							}
						}
					}, 100);
				}
			}

			mAlreadyLoaded = true;
		} else {
			// clean up adapter data because of empty result if adapter had some
			// previous data
			if (mAdapter != null) {
				mData.clear();
				mAdapter.notifyDataSetChanged();
			}

			vEmptyContent.setVisibility(View.VISIBLE); // set right visibility
														// for view
		}
	}

	private boolean isEntityExpired(final MovieEntity entity) {
		// An entity is expired only when expirationTime is strictly before now in epoch
		// milliseconds; an equal time counts as not expired.
		final long currenTime = System.currentTimeMillis();

		return entity.expirationTime - currenTime < 0;
	}

	/**
	 * Cleanse the list (in case the same item is bought more than once).
	 */
	private void removeDuplicateEntities(final List<MovieEntity> entities) {
		// Keeps the first entity for each id and removes later ones, e.g. ids [7, 3, 7] become [7,
		// 3]; the list lookup makes this quadratic in the list size.
		final ArrayList<Integer> idList = new ArrayList<Integer>();

		Iterator<MovieEntity> iter = entities.iterator();
		while (iter.hasNext()) {
			MovieEntity entity = iter.next();

			if (idList.contains(entity.getEntityId())) {
				iter.remove();
			} else {
				idList.add(entity.getEntityId());
			}
		}
	}

	@Override
	public void onLoaderGroupReset(final Loader<List<MovieEntity>> loader) {
		// nothing to do here!!!
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		if (mListview != null) {
			// The first visible row is restored in onLoadGroupFinished once data is loaded.
			outState.putInt("scrollPosition", mListview.getFirstVisiblePosition());
		}
		outState.putInt("mCurrentMode", mCurrentMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean handleMessage(final Message msg) {
		if (isAdded()) {
			if (msg.what == R.id.message_watching_ended) {
				refresh();
			} else if (msg.what == R.id.message_parental_control_lock_changed) {
				if (waitingForUnlock
						&& !SL.get(getActivity(), AppSettingsService.class).isParentalLockLocked()) {
					setShowHideHistory(MY_MOVIES_HISTORY);
				}
				waitingForUnlock = false;
			} else if (msg.what == R.id.message_parental_lock_cancel) {
				waitingForUnlock = false;
			}
		}
		return false;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// These three registrations are undone in onDetach.
		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);
		gl.addListener(R.id.message_parental_control_lock_changed, this);
		gl.addListener(R.id.message_watching_ended, this);
		gl.addListener(R.id.message_parental_lock_cancel, this);
	}

	@Override
	public void onDetach() {
		GlobalHandlerService gl = SL.get(getActivity(), GlobalHandlerService.class);
		gl.removeListener(R.id.message_parental_control_lock_changed, this);
		gl.removeListener(R.id.message_watching_ended, this);
		gl.removeListener(R.id.message_parental_lock_cancel, this);
		// The purchase callback is unregistered too; it is null if no purchase was ever started.
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_purchase_movie,
				mPurchasedCallback);
		super.onDetach();
	}

	@Override
	public void onPasswordCancel(final int requestCode) {
	}

	@Override
	public boolean onPasswordAuthorize(final String passwordForVerification, final int requestCode, final int entityId) {
		boolean handled = false;
		if (requestCode == 1) {
			DebugLog.d("Purchase request");

			progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(
					R.string.loading));
			// Fallback dismissal in case no purchase message arrives.
			mHandler.sendEmptyMessageDelayed(R.id.message_dismiss_progress_dialog, PROGRESS_DIALOG_TIMEOUT);
			((ProjectBaseActivity) getActivity()).getService().purchaseVodEntity(entityId, passwordForVerification);

			// The callback is created once and reused, but it is added to the global service on
			// every purchase.
			if (mPurchasedCallback == null) {
				mPurchasedCallback = new Handler.Callback() {
					@Override
					public boolean handleMessage(final Message msg) {
						if (isAdded()) {
							// The progress dialog is dismissed for every purchase message,
							// whatever its arg1.
							mHandler.sendEmptyMessage(R.id.message_dismiss_progress_dialog);

							if (msg.arg1 == 1) {
								final ServerApiService.PurchasedEntityInfo response = (ServerApiService.PurchasedEntityInfo) msg.obj;

								String message = "";

								if (response != null && response.isOK()) {
									DebugLog.d("Purchase response, resultCode: " + response.responseCode + ", credit: "
											+ response.remainingCredit);

									// The success text combines the expiration date and time, and
									// adds the remaining credit only when the server sent a
									// non-empty value.
									message = getString(R.string.purchase_ok,
											DateTimeUtil.toDate(getActivity(), response.expirationTime) + ", "
													+ DateTimeUtil.formatTime(getActivity(), response.expirationTime));
									if (response.remainingCredit != null && response.remainingCredit.length() > 0) {
										message += "\n\n" + getString(R.string.purchase_credit, response.remainingCredit);
									}

									// On tablets the reload message (arg1 2) is posted 1300 ms
									// later by itself. On phones the reload waits until the user
									// closes the dialog, which arrives through
									// onMessageDialogCancel with request code 2.
									if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
										Message nmsg = Message.obtain(SL.get(getActivity(), GlobalHandlerService.class)
												.getHandler(), R.id.message_purchase_movie,
												2, 0);
										SL.get(getActivity(), GlobalHandlerService.class)
												.sendMessageDelayed(nmsg, 1300);
										MessageFragmentDialog.showMessage(getActivity().getSupportFragmentManager(),
												message);
									} else {
										MessageFragmentDialog.showMessage(getActivity().getSupportFragmentManager(),
												message, MyMoviesFragment.this, 2);
									}
								} else if (response != null) {
									DebugLog.d("Purchase response, resultCode: " + response.responseCode);

									// Each server response code maps to its own message string.
									if (response.responseCode == 462) {
										message = getString(R.string.purchase_noCredit);
									}
									if (response.responseCode == 461) {
										message = getString(R.string.purchase_noPossibleToBuy);
									}
									if (response.responseCode == 474
											|| response.responseCode == 470) {
										message = getString(R.string.purchase_badPIN);
									}
									MessageFragmentDialog.showMessage(getActivity().getSupportFragmentManager(),
											message);
								} else {
									MessageFragmentDialog.showMessage(getActivity().getSupportFragmentManager(),
											getString(R.string.error_network_error));
								}
							} else if (msg.arg1 == 2) {
								restartLoaders(mCurrentMode); // restart loaders
																// - data is
																// changed.
							} else if (msg.arg1 == 0) {
								DebugLog.w("Purchase failed, no connection or server failure");
								MessageFragmentDialog.showMessage(getActivity().getSupportFragmentManager(),
										getString(R.string.purchase_failed));
							}
							// The message counts as handled only while the fragment is added.
							return true;
						}

						return false;
					}
				};

			}
			SL.get(getActivity(), GlobalHandlerService.class).addListener(R.id.message_purchase_movie,
					mPurchasedCallback);
			handled = true;
		}

		return handled;
	}

	@Override
	public void onMessageDialogCancel(final int requestCode) {
		// Request code 2 comes only from the phone success dialog; its arg1 2 makes
		// mPurchasedCallback reload the list.
		if (requestCode == 2) {
			Message nmsg = new Message();
			nmsg.arg1 = requestCode;
			nmsg.what = R.id.message_purchase_movie;
			SL.get(getActivity(), GlobalHandlerService.class).sendMessage(nmsg);
		}
	}
}
