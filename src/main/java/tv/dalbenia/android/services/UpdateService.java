/*
 * Runs server synchronisation and user actions (recordings, reminders, bookmarks, parental PINs,
 * playback positions, purchases) off the main thread, on two background HandlerThreads created in
 * onCreate, so onCreate must run before any task method is called. Each public method wraps its
 * work in a Runnable and hands it to runTask, which sends high-priority tasks to one queue and the
 * rest to a normal queue that also drives a delayed progress indicator. Results go out as
 * GlobalHandlerService messages, content resolver change notifications on program URIs, and toasts
 * posted back to the thread that created the service. Bound clients get the instance through
 * UpdateServiceBinder. stopAll clears the normal queue and cancels a running EPG load through the
 * shared mRunningTask field.
 */
package tv.dalbenia.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.Toast;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.exception.ServerError;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.api.model.OAuthTokenResponse;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.reminder.ReminderAlarmManager;
import tv.dalbenia.android.util.MovieCollectionsUtils;

/**
 * 
 * Threaded service executing groups of most important tasks. Every task is
 * processed in own Runnable on one of two background threads. Some tasks can
 * be canceled (supports progressbar displaying).
 */
public class UpdateService extends Service {
	/**
	 * Token that runTask receives for cancelable work. It is not the high-priority token, so such
	 * tasks go to the normal queue and show progress; runTask compares tokens with equals, which
	 * for a plain Object means identity, so only this exact instance counts.
	 */
	public Object TASK_TYPE_CANCELABLE = new Object();
	/**
	 * Token that makes runTask post to mServiceHandlerHP. Tasks posted with it skip the progress
	 * start and stop messages entirely.
	 */
	public Object TASK_TYPE_HIGH_PRIORITY = new Object();
	/**
	 * Created in onCreate without a Looper argument, so it is bound to the thread that ran
	 * onCreate; displayToast posts here so toasts are made on that thread rather than on a worker
	 * thread.
	 */
	private Handler mHandler;
	private Looper mServiceLooper;
	/**
	 * Handler of the normal queue: runs non-high-priority tasks in order and also receives the
	 * progress stop marker that runTask queues behind each task.
	 */
	private Handler mServiceHandler;
	private Looper mServiceLooperHP;
	/**
	 * Handler of the high-priority queue, so its tasks are not stuck behind long EPG or
	 * configuration loads on the normal queue.
	 */
	private Handler mServiceHandlerHP;
	/**
	 * Set by the EPG task while its run method is executing and read by stopAll from another
	 * thread to cancel it; it is null while no such task is running.
	 */
	private Runnable mRunningTask = null;

	/**
	 * Delay in milliseconds before the progress start notice reaches GlobalHandlerService. If the
	 * normal queue drains sooner, the stop marker removes the pending notice: a 300 ms task shows
	 * no progress, while a 2 s task shows it from about 800 ms until it ends.
	 */
	public static int PROGRESS_START_NOTIFY_DELAY = 800; /* update progress animation only when updating takes longer then 800ms */
	/**
	 * Passed as the last argument to loadEPGs and loadEPGForChannel; it is static, so every queued
	 * EPG task reads whatever value it holds when that task runs.
	 */
	public static boolean PROGRAM_UPDATE_FORCE_CHECK = false; /*
															 * skip condition
															 * filter for
															 * programme data
															 * updates
															 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_NOT_STICKY: the system does not recreate the service after killing it; work
		// reaches it through the bound methods instead.
		return START_NOT_STICKY;
	}

	/**
	 * Update only configuration containing list of subscribed channels and
	 * their quality
	 */
	public void updateSubscribedConfigOnly() {
		// Queued on the normal queue, so it shows progress if it lasts past the delay. Forbidden
		// access is only logged; any other ApiException broadcasts
		// message_configuration_loading_failed and shows the network error toast.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(
						getApplicationContext(), ServerApiService.class);
				try {
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - started");
					// Called with true here and with false in updateConfigAndChannels.
					api.loadSubsribedConfigurationAndChannels(true);
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - ended");
				} catch (ForbiddenAccessException e) {
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - FORBIDDEN ACCESS");
				} catch (ApiException e) {
					DebugLog.d("UpdateService.updateSubscribedConfigOnly() - failed");
					SL.get(getApplicationContext(),
							GlobalHandlerService.class)
							.sendEmptyMessage(
									R.id.message_configuration_loading_failed);
					displayToast(R.string.error_network_error, Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * synchronized covers only building and queueing the Runnable; the migration check itself runs
	 * later on the normal worker thread, and its failures are only printed.
	 */
	public synchronized void checkMigrationConfig() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.checkMigrationConfig();
				} catch (ApiException e) {
					e.printStackTrace();
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * The stored API URLs are cleared first, so the plain and secured getters run after that
	 * reset; any ApiException is only printed.
	 */
	public synchronized void updatePlatformUrl() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.clearApiUrls();
					api.getApiUrl();
					api.getApiUrlSecured();
				} catch (ApiException e) {
					e.printStackTrace();
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Update all essential configuration data from server API
	 */
	public synchronized void updateConfigAndChannels() {
		// Tries up to three times. Trace: an ApiException on attempt 1 makes counter 1 with
		// remoteUpdate false, so the loop repeats; success on attempt 2 sets remoteUpdate and
		// stops. Three failures send three loading-failed messages. The login branch returns from
		// run and so ends all attempts.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				boolean remoteUpdate = false;
				int counter = 0;
				do {
					try {
						ServerApiService api = SL
								.get(getApplicationContext(), ServerApiService.class);
						DebugLog.d("UpdateService.updateConfig() - started");

						AppSettingsService appSettingsService = SL
								.get(getApplicationContext(), AppSettingsService.class);
						// With no refresh token, the login message is sent unless the user is
						// anonymous and anonym_enabled is true; only in that case is an anonymous
						// login tried, and only when there is also no access token.
						if (TextUtils.isEmpty(appSettingsService.getRefreshToken())) {
							// user is not logged & not anonymous user
							if (!appSettingsService.isAnonymUser()
									|| !getApplicationContext().getResources().getBoolean(
											R.bool.anonym_enabled)) {
								SL.get(getApplicationContext(),
										GlobalHandlerService.class)
										.sendEmptyMessage(R.id.message_login);
								return;
							} else {
								if (TextUtils.isEmpty(appSettingsService.getAccessToken())) {
									// loginAnonymUser swallows its own failures, so this attempt
									// continues to updateCookie and the loads even if the
									// anonymous login did not succeed.
									loginAnonymUser(api);
								}
							}
						}

						// The cookie is refreshed before the three loads that follow, which run in
						// this fixed order.
						api.updateCookie();

						api.getSectionsConfiguration();
						api.loadSubsribedConfigurationAndChannels(false);
						api.loadConfiguration();


						// preload channels & section config before notifying listeners
						SL.get(getApplicationContext(), ChannelInfoService.class).preloadChannels();
						SL.get(getApplicationContext(), SectionsConfigService.class)
								.parseSectionConfigFromJson();

						// The three notices go out only after every load and parse above has
						// succeeded.
						SL.get(getApplicationContext(),
								GlobalHandlerService.class)
								.sendEmptyMessage(
										R.id.message_configuration_loaded);
						SL.get(getApplicationContext(),
								GlobalHandlerService.class)
								.sendEmptyMessage(
										R.id.message_section_config_loaded);
						// Sent with a 200 ms delay, so it is handled after the two immediate
						// messages above.
						SL.get(getApplicationContext(),
								GlobalHandlerService.class)
								.sendEmptyMessageDelayed(
										R.id.message_dashboard_loaded, 200);
						DebugLog.d("UpdateService.updateConfig() - ended");
						remoteUpdate = true;
					} catch (ForbiddenAccessException e) {
						DebugLog.d("UpdateService.updateConfig() - FORBIDDEN ACCESS");
					} catch (ApiException e) {
						DebugLog.d("UpdateService.updateConfig() - failed");
						SL.get(getApplicationContext(),
								GlobalHandlerService.class)
								.sendEmptyMessage(
										R.id.message_configuration_loading_failed);
					}
					counter++;
				} while (!remoteUpdate && counter < 3);
			}

		};
		runTask(r, null);
	}

	/**
	 * This method will log in user as anonym user
	 */
	private void loginAnonymUser(ServerApiService api) {
		try {
			OAuthTokenResponse tr = api.getAnonymAccessToken();
			if (tr != null) {
				AppSettingsService appSettingsService = SL.get(getApplicationContext(),
						AppSettingsService.class);
				appSettingsService.setAccessToken(tr.access_token);
				appSettingsService.setRefreshToken(tr.refresh_token);
				appSettingsService.setAnonymUser(true);
				api.updateCookie();
			}
		} catch (ApiException ex) {
			DebugLog.d("UpdateService.loginAnonymUser() - failed");
		}
	}

	/**
	 * Update EPGs for given channels (or all channels when no keys are given).
	 * The task is cancelable, loading of further channels stops once it is
	 * canceled.
	 */
	public void updateEPGs(final Time date, final String[] channelsKey) {
		// The program URI is built for the day after the given date. Time does not roll an
		// overflowing monthDay over when formatting, so it is normalized: Jan 31 + 1 is Feb 1.
		final Time nextDay = new Time(date);
		nextDay.monthDay++;
		nextDay.normalize(true);
		// With the all-day flag format3339 yields a date string without a time part; it keys the
		// program URI notified during and after the load.
		final String dateString = nextDay.format3339(true);
		// A CancelableRunnable, so stopAll can set its cancel flag; queued with
		// TASK_TYPE_CANCELABLE, so it runs on the normal queue with progress notification.
		Runnable r = new CancelableRunnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					DebugLog.d("UpdateService.updateEPGs() - started ");
					// Set inside run, not when queued, so stopAll can reach this instance only
					// while it is executing.
					mRunningTask = this;
					// Without channel keys all channels load in one call, with no cancel check and
					// no explicit transaction here.
					if (channelsKey == null) {
						api.loadEPGs(date, PROGRAM_UPDATE_FORCE_CHECK);
					} else {
						// Counts only channels that really changed, starting at 1, and is checked
						// before it is incremented, so the 5th, 10th, 15th updated channel trigger
						// a mid-load notification. Trace: updates 1 to 4 only yield, update 5
						// notifies and sleeps 100 ms.
						int recordsToSync = 1;
						try {
							// All per-channel writes share one transaction. commit is reached
							// after a normal finish or a cancel break, so channels loaded before a
							// cancel are kept; an exception skips commit, while endTransaction in
							// finally always runs.
							SL.get(getApplicationContext(),
									DbService.class)
									.beginTransaction();
							for (String s : channelsKey) {
								if (isCanceled()) {
									DebugLog.d("UpdateService.updateEPGs() - canceled ");
									break;
								}
								boolean updated = api.loadEPGForChannel(s,
										date, PROGRAM_UPDATE_FORCE_CHECK);
								if (updated) {
									if (recordsToSync % 5 == 0) {
										DebugLog.d("UpdateService.updateEPGs() - notifying resolvers for date: "
												+ dateString);
										getContentResolver()
												.notifyChange(
														Contract.buildProgramUri(
																getApplicationContext(),
																dateString),
														null);
										// The sleep gives readers of the notified URI time between
										// batches; it throws InterruptedException when stopAll
										// interrupts this thread, which skips commit and lands in
										// the generic catch below.
										Thread.sleep(100);
									} else {
										Thread.yield();
									}
									recordsToSync++;
								}
							}

							SL.get(getApplicationContext(),
									DbService.class).commit();
						} finally {
							SL.get(getApplicationContext(),
									DbService.class).endTransaction();
						}
					}
					// Cleared before the final notification, so stopAll no longer sees this task
					// as running.
					mRunningTask = null;

					DebugLog.d("UpdateService.updateEPGs() - notifying resolvers for date: "
							+ dateString);
					// This final notification is sent whether or not any channel changed, so
					// observers reload once the load ends.
					getContentResolver().notifyChange(
							Contract.buildProgramUri(getApplicationContext(),
									dateString), null);
					DebugLog.d("UpdateService.updateEPGs() - ended");
				} catch (ApiException e) {
					DebugLog.d("UpdateService.updateEPGs() - failed");
				} catch (Exception e) {
					DebugLog.wtf("UpdateService.updateEPGs() - unknown failure");
				}

			}
		};
		runTask(r, this.TASK_TYPE_CANCELABLE);
	}

	/**
	 * Synchronize list of reminders from server.
	 */
	public void updateRemindersTable() {
		// Replaces the stored reminders with the server list and notifies the program URI; on
		// failure the stored table is left as it was.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				DebugLog.d("UpdateService.updateRemindersTable() - started");
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				DbService db = SL.get(getApplicationContext(),
						DbService.class);

				try {
					List<MovieEntity> reminders = api.getMyReminders();
					db.setReminders(reminders);
					getApplicationContext().getContentResolver().notifyChange(
							Contract.getUriProgram(getApplicationContext()),
							null);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateRemindersTable() - failed");
				} finally {
					DebugLog.d("UpdateService.updateRemindersTable() - ended");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Synchronize list of bookmarks from server.
	 */
	public void updateBookmarksTable() {
		// Same flow as the reminders sync: the server list replaces the stored bookmarks, then the
		// program URI is notified.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				DebugLog.d("UpdateService.updateBookmarksTable() - started");
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				DbService db = SL.get(getApplicationContext(),
						DbService.class);

				try {
					List<MovieEntity> bookmarks = api.getMyBookmarks();
					db.setBookmarks(bookmarks);
					getApplicationContext().getContentResolver().notifyChange(
							Contract.getUriProgram(getApplicationContext()),
							null);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateBookmarksTable() - failed");
				} finally {
					DebugLog.d("UpdateService.updateBookmarksTable() - ended");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Synchronize list of PVR recordings from server.
	 */
	public void updateRecordingsTable() {
		// Same flow for PVR recordings fetched via getPvrsAsList; observers of the program URI
		// reload after the table is replaced.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				DebugLog.d("UpdateService.updateRecordingsTable() - started");
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				DbService db = SL.get(getApplicationContext(),
						DbService.class);

				try {
					List<MovieEntity> recordings = api.getPvrsAsList();
					db.setRecordings(recordings);
					getApplicationContext().getContentResolver().notifyChange(
							Contract.getUriProgram(getApplicationContext()),
							null);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateRecordingsTable() - failed");
				} finally {
					DebugLog.d("UpdateService.updateRecordingsTable() - ended");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Record given EPG item (or its whole series)
	 * 
	 * @param epgItem
	 *            EPG item to record
	 * @param recordWholeSeries
	 *            record the whole series instead of single item
	 */
	public void recordItem(final MovieEntity epgItem,
			final boolean recordWholeSeries) {
		// High-priority task. A null epgItem does nothing and sends no message; otherwise one
		// message_recording_add is sent on every path, with arg1 holding the result code and obj
		// set only on success.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (epgItem != null) {
					ServerApiService api = SL.get(getApplicationContext(),
							ServerApiService.class);
					Message msg = new Message();
					msg.what = R.id.message_recording_add;
					try {
						int result;
						if (recordWholeSeries) {
							// The returned pattern id is added to pvrPatterns as returned, before
							// its sign is checked below.
							result = api.recordEpgSeriesAdd(epgItem.epgId);
							epgItem.pvrPatterns.add(result);
						} else {
							result = api.recordEpgAdd(epgItem.epgId);
						}
						// -1 = no space or not allowed, other negative = record not allowed
						if (result > -1) {
							// On success the entity is updated in place (program id, new recording
							// state) before it is stored, so the broadcast object and the database
							// row agree.
							epgItem.pvrProgramId = result;
							epgItem.recordingState = MovieEntity.RECORDING_STATE_NEW;
							msg.obj = epgItem;
							msg.arg1 = result;
							displayToast(getString(R.string.tv_record_added),
									Toast.LENGTH_LONG);
							DbService dbService = SL.get(getApplicationContext(),
									DbService.class);
							dbService.setRecording(epgItem);
							getApplicationContext().getContentResolver()
									.notifyChange(Contract.getUriProgram(getApplicationContext()),
													null);
						} else if (result == -1) {
							msg.arg1 = -1;
							// A -1 result is split by storage: a remaining recording time smaller
							// than the item's duration shows the no-space toast, anything else
							// shows not-allowed. Example: remaining 30 against a duration of 90
							// gives no-space.
							MyRecordingStorageInfo rsi = api
									.getMyRecordingsSpace();
							if (rsi.recordingTimeRemaining < epgItem
									.getDuration()) {
								displayToast(
										getString(R.string.tv_record_no_space),
										Toast.LENGTH_LONG);
							} else {
								displayToast(
										getString(R.string.tv_record_not_allowed),
										Toast.LENGTH_LONG);
							}
						} else {
							// Every negative result other than -1 is reported to listeners as -2.
							msg.arg1 = -2;
							displayToast(
									getString(R.string.tv_record_not_allowed),
									Toast.LENGTH_LONG);
						}
					} catch (ApiException e) {
						DebugLog.e("UpdateService.recordItem - failed");
						displayToast(getString(R.string.tv_record_failed),
								Toast.LENGTH_LONG);
					}
					// Sent even after an ApiException, in which case arg1 keeps its default 0 and
					// obj is null.
					SL.get(getApplicationContext(),
							GlobalHandlerService.class).sendMessage(msg);
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * High-priority task. The message carries the item id in arg1; a null pvrProgramId returns
	 * from run after the failure toast, so in that case no message is sent at all.
	 */
	public void recordItemRemove(final MovieEntity pvrProgramItem) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				Message msg = new Message();
				msg.arg1 = pvrProgramItem.getId();
				msg.what = R.id.message_recording_removed;
				try {
					if (pvrProgramItem.pvrProgramId == null) {
						DebugLog.e("UpdateService.recordItemRemove() - failed (requires synchronization).");
						displayToast(
								getString(R.string.tv_record_remove_failed),
								Toast.LENGTH_LONG);
						return;
					}
					api.recordEpgRemove(pvrProgramItem.pvrProgramId);
					// remove from Bookmarks
					boolean bookmarkRemoved = false;
					// Every stored bookmark whose id equals the removed pvrProgramId is dropped,
					// not just the first, and the list is written back only if at least one
					// matched.
					List<MovieEntity> bookmarkItems = api.getMyBookmarks(true);
					Iterator<MovieEntity> iter = bookmarkItems.iterator();
					while (iter.hasNext()) {
						MovieEntity me = iter.next();
						if (pvrProgramItem.pvrProgramId.intValue() == me
								.getId()) {
							iter.remove();
							bookmarkRemoved = true;
						}
					}
					if (bookmarkRemoved) {
						SL.get(getApplicationContext(),
								ServerApiService.class)
								.storeBookmarkItems(bookmarkItems);
						Message msgBookmark = new Message();
						// arg2 carries reset_bookmark_loader next to the bookmark-removed code so
						// the receiver can tell this removal apart.
						msgBookmark.arg2 = R.id.reset_bookmark_loader;
						msgBookmark.what = R.id.message_bookmark_removed;
						SL.get(getApplicationContext(),
								GlobalHandlerService.class)
								.sendMessage(msgBookmark);
					}
					// Cleared before the item is sent as msg.obj, so receivers get it without a
					// program id; the toast then tells a finished recording (removed) from a
					// pending one (canceled).
					pvrProgramItem.pvrProgramId = null;
					msg.obj = pvrProgramItem;
					if (MovieEntity.RECORDING_STATE_DONE.equals(
							pvrProgramItem.recordingState)) {
						displayToast(getString(R.string.tv_record_removed),
								Toast.LENGTH_LONG);
					} else {
						displayToast(getString(R.string.tv_record_canceled),
								Toast.LENGTH_LONG);
					}

					DbService dbService = SL.get(getApplicationContext(),
							DbService.class);
					// The database row is removed by epgId, not by the program id cleared above.
					dbService.removeRecording(pvrProgramItem.epgId);
					getApplicationContext().getContentResolver().notifyChange(
							Contract.getUriProgram(getApplicationContext()),
							null);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.recordItemRemove() - failed");
					displayToast(getString(R.string.tv_record_remove_failed),
							Toast.LENGTH_LONG);
				}
				SL.get(getApplicationContext(),
						GlobalHandlerService.class).sendMessage(msg);
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Acts only on the last entry of pvrPatterns; with an empty list nothing is changed, yet the
	 * message is still sent with a null obj.
	 */
	public void recordSeriesItemRemove(final MovieEntity pvrProgramItem,
			final boolean removeAlreadyRecorderPVR) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				Message msg = new Message();
				msg.arg1 = pvrProgramItem.getId();
				msg.what = R.id.message_recording_removed;
				try {
					boolean recFlag = false;
					List<Integer> pvrPatterns = pvrProgramItem.pvrPatterns;
					if (pvrPatterns.size() > 0) {
						// The recordings list is fetched before the series is removed or disabled,
						// so it reflects the state before this change.
						List<MovieEntity> listMovie = SL.get(
								getApplicationContext(),
								ServerApiService.class).getPvrsAsList();
						// true removes the series on the server together with its existing
						// recordings; false only switches the pattern state to false.
						if (removeAlreadyRecorderPVR) {
							api.recordEpgSeriesRemove(
									pvrPatterns.get(pvrPatterns.size() - 1),
									true);
						} else {
							api.channgeRecordingPatternState(
									pvrPatterns.get(pvrPatterns.size() - 1),
									false);
						}
						msg.obj = pvrProgramItem;
						if (removeAlreadyRecorderPVR) {
							displayToast(
									getString(R.string.tv_record_removed),
									Toast.LENGTH_LONG);
						} else {
							// When the pattern is only disabled, a finished recording with the
							// same epgId sets recFlag, which keeps the local row below.
							for (MovieEntity me : listMovie) {
								if ((me.epgId == pvrProgramItem.epgId)
										&& MovieEntity.RECORDING_STATE_DONE
												.equals(me.recordingState)) {
									recFlag = true;
								}
							}
							displayToast(
									getString(R.string.tv_record_canceled),
									Toast.LENGTH_LONG);
						}
						// The local row is removed unless a finished recording of this item was
						// found; after a full removal recFlag is always false, so the row always
						// goes.
						if (!recFlag) {
							DbService dbService = SL.get(
									getApplicationContext(),
									DbService.class);
							dbService.removeRecording(pvrProgramItem.epgId);
							getApplicationContext()
									.getContentResolver()
									.notifyChange(
											Contract.getUriProgram(getApplicationContext()),
											null);
						}
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.recordSeriesItemRemove() - failed");
					displayToast(getString(R.string.tv_record_remove_failed),
							Toast.LENGTH_LONG);
				}
				SL.get(getApplicationContext(),
						GlobalHandlerService.class).sendMessage(msg);
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Add new recently visited item to list. Only 20 of most recently visited
	 * items needs to be stored.
	 * 
	 * @param newItem
	 */
	public void addNewRecentItem(final MovieEntity newItem) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					List<MovieEntity> recentlyVisited = api
							.getMyRecentlyWatched(0, 200).getEntities();
					if (recentlyVisited == null) {
						recentlyVisited = new ArrayList<MovieEntity>();
					}
					newItem.createdTimestamp = System.currentTimeMillis();
					recentlyVisited.add(0, newItem);
					Set<MovieEntity> lh = new LinkedHashSet<MovieEntity>(
							recentlyVisited.size());
					lh.addAll(recentlyVisited);
					recentlyVisited.clear();
					recentlyVisited.addAll(lh);
					// subList returns a view of the first 20 entries, and that view is what gets
					// stored.
					if (recentlyVisited.size() > 20) {
						recentlyVisited = recentlyVisited.subList(0, 20);
					}
					api.storeRecentItems(recentlyVisited);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.addNewRecentItem() - failed");
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Remove all recently added items from server
	 */
	public void removeRecentlyVisited() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					// Writes an empty list to the server and, only on success, asks listeners to
					// refresh.
					api.storeRecentItems(new ArrayList<MovieEntity>());
					SL.get(getApplicationContext(),
							GlobalHandlerService.class).sendEmptyMessage(
							R.id.message_refresh_content);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.removeRecentlyVisited() - failed");
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	public void removeAllRecentlyWatched() {
		// Delegates with a null entity instead of a specific item.
		removeRecentlyWatched(null);
	}

	public void removeRecentlyWatched(final MovieEntity me) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				// Unlike the other tasks, no ApiException is caught here; the refresh message
				// follows the removal call directly.
				api.removeMyRecentlyWatched(me);
				SL.get(getApplicationContext(),
						GlobalHandlerService.class).sendEmptyMessage(
						R.id.message_refresh_content);
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Add new item to list of reminders. This operation will schedule
	 * reminders in system
	 * 
	 * @param newItem
	 */
	public void addNewReminder(final MovieEntity newItem) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					List<MovieEntity> reminders = api.getMyReminders();
					if (reminders == null) {
						reminders = new ArrayList<MovieEntity>();
					}
					newItem.type = null;
					newItem.pvrProgramId = null;
					if (!reminders.contains(newItem)) {
						reminders.add(newItem);
						// After sorting by start time only a leading run of ended items is
						// dropped, stopping at the first one still running or in the future.
						// Example: [ended, ended, future] becomes [future]; an ended item sorted
						// after a future one stays.
						MovieCollectionsUtils.sortByStartTimestamp(reminders);
						long now = System.currentTimeMillis();
						// remove past reminder items
						while (reminders.size() > 0) {
							if (reminders.get(0).getEndTimestamp() < now) {
								reminders.remove(0);
							} else {
								break;
							}
						}
						api.storeRemindersItems(reminders);
						// Queues the alarm scheduling as a separate task on the normal queue with
						// the full updated list and no removed item.
						scheduleReminders(reminders, null);
						displayToast(getString(R.string.reminder_add),
								Toast.LENGTH_SHORT);
						Message msg = new Message();
						msg.obj = newItem;
						msg.arg1 = newItem.getId();
						msg.what = R.id.message_reminder_add;
						SL.get(getApplicationContext(),
								GlobalHandlerService.class).sendMessage(
								msg);
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.addNewReminder() - failed");
					displayToast(getString(R.string.reminder_add_failed),
							Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Remove item from list of reminders and reschedule reminders
	 * 
	 * @param item
	 */
	public void removeReminder(final MovieEntity item) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					List<MovieEntity> reminders = api.getMyReminders();
					if (reminders.remove(item)) {
						api.storeRemindersItems(reminders);
						// Passes the removed item so the alarm manager also gets it, besides the
						// remaining list.
						scheduleReminders(reminders, item);
					}
					displayToast(getString(R.string.reminder_remove_ok),
							Toast.LENGTH_SHORT);
					Message msg = new Message();
					msg.obj = item;
					msg.arg1 = item.getId();
					msg.what = R.id.message_reminder_removed;
					SL.get(getApplicationContext(),
							GlobalHandlerService.class).sendMessage(msg);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.removeReminder() - failed");
					displayToast(getString(R.string.reminder_remove_failed),
							Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Add new item to list of bookmarks
	 * 
	 * @param newItem
	 */
	public void addNewBookmark(final MovieEntity newItem) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					List<MovieEntity> bookmarks = api.getMyBookmarks(true);
					if (!bookmarks.contains(newItem)) {
						newItem.createdTimestamp = System.currentTimeMillis();
						bookmarks.add(0, newItem);
						api.storeBookmarkItems(bookmarks);
						displayToast(R.string.bookmark_add_ok, Toast.LENGTH_SHORT);
						Message msg = new Message();
						msg.obj = newItem;
						msg.arg1 = newItem.getId();
						msg.what = R.id.message_bookmark_add;
						SL.get(getApplicationContext(),
								GlobalHandlerService.class).sendMessage(
								msg);
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.addNewBookmark() - failed");
					displayToast(R.string.bookmark_add_failed,
							Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Remove item from list of bookmarks
	 * 
	 * @param item
	 */
	public void removeBookmark(final MovieEntity item,
			final boolean entityExpired) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					List<MovieEntity> bookmarks = api.getMyBookmarks(true);
					MovieEntity bookmark = item;
					// recorded items are looked up in stored bookmarks by EPG id
					if (bookmark.pvrProgramId != null) {
						for (MovieEntity me : bookmarks) {
							if (me.epgId == bookmark.epgId) {
								bookmark = me;
								break;
							}
						}
					}
					if (bookmarks.remove(bookmark)) {
						api.storeBookmarkItems(bookmarks);
						displayToast(R.string.bookmark_remove_ok, Toast.LENGTH_SHORT);
						Message msg = new Message();
						msg.obj = bookmark;
						msg.arg1 = bookmark.getId();
						// entityExpired only changes the message code, so listeners can tell an
						// expiry from a user removal; the toast is the same.
						if (entityExpired) {
							msg.what = R.id.message_bookmark_expired;
						} else {
							msg.what = R.id.message_bookmark_removed;
						}
						SL.get(getApplicationContext(),
								GlobalHandlerService.class).sendMessage(
								msg);
					} else {
						DebugLog.w("UpdateService.removeBookmark() - NOT FOUND");
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.removeBookmark() - failed");
					displayToast(
							getString(R.string.bookmark_remove_failed),
							Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Save parental audience levels.
	 * 
	 * @param parentalListingAudience
	 * @param parentalPlaybackAudience
	 */
	public void changeParentalAudience(final String parentalListingAudience,
			final String parentalPlaybackAudience) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.changeParentalAudience(parentalListingAudience, parentalPlaybackAudience);
					displayToast(
							getString(R.string.pc_store_audienceLevel_ok),
							Toast.LENGTH_SHORT);
					SL.get(getApplicationContext(),
							AppSettingsService.class)
							.setParentalAudienceLevel(parentalListingAudience, parentalPlaybackAudience);
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("level", parentalListingAudience);
					FlurryHelper.logEvent("parental-listing-set", flurryParams);
					Map<String, String> flurryParamsPlayback = new HashMap<String, String>();
					flurryParamsPlayback.put("level", parentalPlaybackAudience);
					FlurryHelper.logEvent("parental-playback-set", flurryParamsPlayback);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.changeParentalAudience() - failed");
					displayToast(
							getString(R.string.pc_store_audienceLevel_failed),
							Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Save changed parental PIN.
	 * 
	 * @param newPIN
	 * @param oldPIN
	 */
	public void changeParentalPin(final String newPIN, final String oldPIN) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.changeParentalPin(newPIN, oldPIN);
					displayToast(getString(R.string.pc_change_pin_ok),
							Toast.LENGTH_SHORT);
					// store pin
					SL.get(getApplicationContext(),
							AppSettingsService.class)
							.setParentalPin(newPIN);
					SL.get(getApplicationContext(),
							AppSettingsService.class)
							.setCurrentParentalPinLength(newPIN.length());
				} catch (ApiException e) {
					DebugLog.e("UpdateService.changeParentalPin() - failed");
					displayToast(
							getString(R.string.pc_change_pin_failed),
							Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Save changed purchase PIN on the server
	 * 
	 * @param newPIN
	 * @param oldPIN
	 */
	public void changePurchasePin(final String newPIN, final String oldPIN) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.changePurchasePin(newPIN, oldPIN);
					displayToast(getString(R.string.pc_change_pin_ok),
							Toast.LENGTH_SHORT);
					// store pin length
					SL.get(getApplicationContext(),
							AppSettingsService.class)
							.setCurrentPurchasePinLength(newPIN.length());
				} catch (ApiException e) {
					DebugLog.e("UpdateService.changePurchasePin() - failed");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Update parental pin hash from server
	 */
	public void updateParentalPinHash() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					String pinHash = api.getParentalPinHash();
					DebugLog.d("ServerAPI.updateParentalPinHash() - new hash received");
					if (!TextUtils.isEmpty(pinHash)) {
						AppSettingsService settings = SL.get(
								getApplicationContext(),
								AppSettingsService.class);
						if (!pinHash.equals(settings.getParentalPinHash())) {
							DebugLog.d("UpdateService.updateParentalPinHash() - parental pin was updated");
							settings.setParentalPinHash(pinHash);
						}
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateParentalPinHash() - failed");
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Update parental pin length from server
	 */
	public void updateParentalPinLength() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					Integer length = api.getParentalPinLength();
					DebugLog.d("ServerAPI.updateParentalPinLength() - new length:"
							+ length);
					AppSettingsService settings = SL.get(
							getApplicationContext(),
							AppSettingsService.class);
					if ((length != null) && (length.intValue() > 0)
							&& (length.intValue() != settings
									.getRequestedParentalPinLength())) {
						DebugLog.d("UpdateService.updateParentalPinLength() - parental pin length was updated");
						settings.setRequestedParentalPinLength(length);
					}
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateParentalPinLength() - failed");
				}

			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Normal queue, so a slow save can show the progress indicator; a failure is only logged.
	 */
	public void saveVodPlaybackPosition(final int entityId,
			final double watchPositionInS) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.saveVodPlaybackPosition(entityId, watchPositionInS);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.saveVodPlaybackPosition() - failed");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Sends the position together with the last-watched timestamp; a failure is only logged.
	 */
	public void savePvrPlaybackPosition(final int entityId,
			final double watchPositionInS, final long lastWatchedTimestamp) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.savePvrPlaybackPosition(entityId, watchPositionInS,
							lastWatchedTimestamp);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.savePvrPlaybackPreferences() - failed");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * On success it also sends message_detail_refresh so a detail screen can reload with the new
	 * position.
	 */
	public void saveVideoPlaybackPosition(final int entityId,
			final String entityType, final double watchPositionInS) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.saveVideoPlaybackPosition(entityId, entityType,
							watchPositionInS);
					SL.get(getApplicationContext(),
							GlobalHandlerService.class)
							.sendEmptyMessage(R.id.message_detail_refresh);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.saveVideoPlaybackPosition() - failed");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Save channel lists to server and notify about changed favorite
	 * channels.
	 * 
	 * @param favoriteChannelsGroups
	 */
	public void saveChannelLists(final ChannelListsNumbers favoriteChannelsGroups) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.saveChannelLists(favoriteChannelsGroups);
					SL.get(getApplicationContext(),
							GlobalHandlerService.class).sendEmptyMessage(
							R.id.message_favorite_channel_changed);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.saveFavoriteChannelsList() - failed");
					displayToast(getString(R.string.channels_config_store_failed),
							Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Update channel locks from server
	 */
	public void updateChannelsLocks() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.updateChannelsLocks();
				} catch (ApiException e) {
					DebugLog.e("UpdateService.updateChannelsLocks() - failed");
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * High-priority task reporting success or failure only through a toast.
	 */
	public void rateVodEntity(final int entityId, final int rating) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.rateVodEntity(entityId, rating);
					displayToast(getString(R.string.vod_rate_store_ok), Toast.LENGTH_SHORT);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.rateVoidEntity(" + entityId + ", " + rating
							+ ") - failed");
					displayToast(getString(R.string.vod_rate_store_failed), Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * arg1 is 1 whenever the server answered: a success gives its result, and a ServerError gives
	 * a result holding only the response code. Any other ApiException gives arg1 0 with a null
	 * obj.
	 */
	public void purchaseVodEntity(final int entityId, final String pin) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				Message msg = new Message();
				ServerApiService.PurchasedEntityInfo result = null;
				msg.what = R.id.message_purchase_movie;
				try {
					result = api.purchaseEntity(entityId, pin);
					msg.arg1 = 1;
				} catch (ServerError ex) {
					result = new ServerApiService.PurchasedEntityInfo();
					result.responseCode = ex.getResponseCode();
					msg.arg1 = 1;
				} catch (ApiException e) {
					msg.arg1 = 0;
					DebugLog.e("UpdateService.purchaseVodEntity(" + entityId
							+ ") - failed");
				}
				msg.obj = result;
				SL.get(getApplicationContext(),
						GlobalHandlerService.class).sendMessage(msg);
			}
		};
		runTask(r, this.TASK_TYPE_HIGH_PRIORITY);
	}

	/**
	 * Shows a toast for both outcomes; no message is sent.
	 */
	public void removePairedDevice(final String deviceId) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.removePairedDevice(deviceId);
					displayToast(getString(R.string.devices_remove_ok), Toast.LENGTH_SHORT);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.removePairedDevice(" + deviceId + ") - failed");
					displayToast(getString(R.string.devices_remove_failed), Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * The same call handles both kinds of device, chosen by stbDevice.
	 */
	public void setDeviceName(final String deviceIdOrStbCode,
			final String newDeviceName, final boolean stbDevice) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(getApplicationContext(),
						ServerApiService.class);
				try {
					api.setDeviceName(deviceIdOrStbCode, newDeviceName,
							stbDevice);
					displayToast(getString(R.string.devices_rename_ok), Toast.LENGTH_SHORT);
				} catch (ApiException e) {
					DebugLog.e("UpdateService.setDeviceName(" + deviceIdOrStbCode + ") - failed");
					displayToast(getString(R.string.devices_rename_failed), Toast.LENGTH_LONG);
				}
			}
		};
		runTask(r, null);
	}

	/**
	 * Method for scheduling background reminders on the phone
	 */
	public synchronized void scheduleReminders(
			final List<MovieEntity> reminders, final MovieEntity item) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ReminderAlarmManager am = new ReminderAlarmManager(
						UpdateService.this);
				am.schedule(reminders, item);
			}
		};
		runTask(r, null);
	}

	/**
	 * Arrange runnable according to user requested task. High priority tasks
	 * run on their own thread without progress notification, otherwise a
	 * delayed progress start message is sent, which is removed once the queued
	 * tasks are processed.
	 * 
	 * @param task
	 * @param token
	 *            task type (high priority, cancelable or null)
	 */
	private void runTask(Runnable task, Object token) {
		if (this.TASK_TYPE_HIGH_PRIORITY.equals(token)) {
			// postAtTime at the current uptime queues in order just like post, with the token
			// attached to the queued message.
			mServiceHandlerHP.postAtTime(task, token, SystemClock.uptimeMillis());
		} else {
			// Removing the pending stop marker and adding a new one after the task keeps exactly
			// one marker at the tail. Trace: A running with [stop] queued, then B arrives: the
			// marker goes, B and a new marker follow, giving [B, stop], so progress stops only
			// after B.
			mServiceHandler.removeMessages(R.id.update_service_progress_stoped);
			// Each call sends another delayed start notice; the stop handling removes all pending
			// ones at once.
			SL.get(getApplicationContext(),
					GlobalHandlerService.class)
					.sendEmptyMessageDelayed(R.id.update_service_progress_started,
							PROGRESS_START_NOTIFY_DELAY);
			mServiceHandler.postAtTime(task, token, SystemClock.uptimeMillis());
			// Sent right after the task at no earlier time, so it is handled after that task
			// finishes.
			mServiceHandler.sendEmptyMessage(R.id.update_service_progress_stoped);
		}
	}

	/**
	 * Toast text given as a string; it is posted to mHandler because the tasks run on worker
	 * threads.
	 */
	private void displayToast(final String text, final int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, duration).show();
			}
		});
	}

	/**
	 * Same as above, for a string resource id.
	 */
	private void displayToast(final int textRsId, final int duration) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), textRsId, duration).show();
			}
		});
	}

	/**
	 * Delete all tasks on all queues and interrupt current response from server
	 * API, state of some operations can be invalid
	 */
	public void stopAll() {
		// stop all pending... may cause inconsistent state of Adapters
		mServiceHandler.removeCallbacksAndMessages(null);
		// Re-queue the stop marker so a pending progress start notice is still cleared.
		mServiceHandler.sendEmptyMessage(R.id.update_service_progress_stoped);
		// The interrupt makes Thread.sleep or any interruptible wait in the running task throw;
		// the high-priority queue is not touched.
		mServiceHandler.getLooper().getThread().interrupt();
		// Only the EPG task sets mRunningTask, and cancel only sets a flag that the task checks
		// before each channel.
		if ((mRunningTask != null) && (mRunningTask instanceof CancelableRunnable)) {
			((CancelableRunnable) mRunningTask).cancel();
		}
		mServiceHandler.getLooper().getThread().interrupt();
	}

	/**
	 * Both workers run at minimum thread priority. The normal handler's callback turns the stop
	 * marker into removing pending start notices and sending a stop notice; posted Runnables are
	 * run by the Handler directly and never reach these callbacks.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("UpdateService");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		HandlerThread threadHP = new HandlerThread("UpdateServiceHP");
		threadHP.setPriority(Thread.MIN_PRIORITY);
		threadHP.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new Handler(mServiceLooper, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == R.id.update_service_progress_stoped) {
					GlobalHandlerService gh = SL.get(getApplicationContext(),
							GlobalHandlerService.class);
					gh.removeMessages(R.id.update_service_progress_started);
					gh.sendEmptyMessage(R.id.update_service_progress_stoped);
				}
				return true;
			}
		});
		mServiceLooperHP = threadHP.getLooper();
		// No progress markers are sent to this queue, so its callback only consumes messages.
		mServiceHandlerHP = new Handler(mServiceLooperHP, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == R.id.update_service_progress_stoped) {
				}
				return true;
			}
		});
		// The callback returns false, so messages fall through to the default no-op handling; only
		// posted toast Runnables are used here.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		});

	}

	@Override
	public void onDestroy() {
		// Quits the normal worker's looper.
		mServiceLooper.quit();
	}

	/**
	 * The same binder instance is returned to every client that binds.
	 */
	private final IBinder mBinder = new UpdateServiceBinder();

	/**
	 * Returns the service itself, so clients in the same process call the task methods directly.
	 */
	public class UpdateServiceBinder extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	/**
	 * Runnable accepting cancel request. Method cancel may be called from
	 * another thread.
	 */
	public abstract class CancelableRunnable implements Runnable {
		/**
		 * Written by cancel from the thread calling stopAll and read by isCanceled on the worker
		 * thread, once before each channel.
		 */
		boolean mCanncelled = false;
		public void cancel() {
			mCanncelled = true;
		}

		public boolean isCanceled() {
			return mCanncelled;
		}
	}

}
