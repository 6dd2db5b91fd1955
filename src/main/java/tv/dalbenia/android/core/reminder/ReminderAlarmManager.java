package tv.dalbenia.android.core.reminder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jakewharton.notificationcompat2.NotificationCompat2;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.Date;
import java.util.List;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;

public class ReminderAlarmManager extends BroadcastReceiver {

  // let's wake up 5 minutes before the event we want to remind
  public static int TIME_START_BEFORE_IN_MS = 300 * 1000;

  Context mContext;

	/**
	 * Needed by the system to create the receiver when an alarm fires; mContext is then set in
	 * onReceive.
	 */
	public ReminderAlarmManager() {
	}

  public ReminderAlarmManager(Context context) {
    this.mContext = context;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    mContext = context;

    Bundle bundle = intent.getExtras();

    MovieEntity movie = new MovieEntity();
    movie.title = bundle.getString("title");
    movie.epgId = bundle.getInt("id");
    movie.type = bundle.getString("type");
    movie.channelKey = bundle.getString("channelKey");
    movie.startTimestamp = bundle.getLong("startTimestamp");
    movie.endTimestamp = bundle.getLong("endTimestamp");

    // A programme that has already ended produces no notification, even when the alarm fires late.
    if (movie.endTimestamp > System.currentTimeMillis()) {
      buildNotification(movie);
    }
  }

  /**
   * Schedule all reminders through AlarmManager.
   */
  public void schedule() {
    schedule(null, null);
  }
  /**
   * Passing null reminders loads the list from the server; passing a movie cancels only that
   * movie's alarm before rescheduling.
   */
  public void schedule(List<MovieEntity> reminders, MovieEntity movie) {
    AlarmManager alarmManager = SL.get(mContext, AlarmManager.class);

    try {

      if (reminders == null) {
        final ServerApiService api = SL.get(mContext, ServerApiService.class);
        reminders = api.getMyReminders();
      }

      Intent intent = new Intent(mContext, ReminderAlarmManager.class);

      // PendingIntents match on action, data and component, not extras, so each reminder's data
      // uri gives it its own alarm.
      PendingIntent pintent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      if(movie!=null) {
        intent = setIntent(movie);
        pintent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pintent);
      } else {
        // The data is set after pintent was created, so the cancelled PendingIntent carries no
        // data uri.
        intent.setData(Contract.getAuthorityUri(mContext).buildUpon()
            .appendPath("reminders").build());
        alarmManager.cancel(pintent);
      }

      if (reminders != null) {
        for (MovieEntity remMovie : reminders) {

          // Only reminders whose wake-up time is still in the future are scheduled; one starting
          // in under 5 minutes is skipped.
          if (remMovie.startTimestamp - TIME_START_BEFORE_IN_MS  >= System.currentTimeMillis()) {
            intent = setIntent(remMovie);
            pintent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            long startAt = remMovie.startTimestamp  - TIME_START_BEFORE_IN_MS;

            alarmManager.set(AlarmManager.RTC_WAKEUP, startAt, pintent);
            DebugLog.d("ReminderAlarmManager.shedule() - scheduled wakeup at " + new Date(startAt) + " for " + remMovie.title);
          }
        }
      }

    } catch (ForbiddenAccessException e) {
      // do not show to the user
    } catch (ApiException e) {
      DebugLog.e("ReminderAlarmManager.schedule - get list of reminders failed", e);
    } catch (Throwable e) {
      DebugLog.wtf("ReminderAlarmManager.schedule - get list of reminders failed", e);
    }

  }

  /**
   * The data uri ends with the movie id so reminders for different movies do not replace each
   * other's alarms.
   */
  private Intent setIntent(MovieEntity movie) {
    Intent intent = new Intent(mContext, ReminderAlarmManager.class);
    intent.setData(Contract.getAuthorityUri(mContext).buildUpon()
        .appendPath("reminders").appendPath(""+movie.getId())
        .build());
    intent.putExtra("title", movie.title);
    intent.putExtra("id", movie.getId());
    intent.putExtra("type", movie.getEntityType());
    intent.putExtra("channelKey", movie.channelKey);
    intent.putExtra("startTimestamp", movie.startTimestamp);
    intent.putExtra("endTimestamp", movie.getEndTimestamp());
    return intent;
  }

  /**
   * Build reminder notification.
   */
  public void buildNotification(MovieEntity movie) {

    NotificationManager nm = SL.get(mContext, NotificationManager.class);
    NotificationCompat2.Builder builder = new NotificationCompat2.Builder(mContext);
    ChannelInfoService channelInfoService = SL.get(mContext, ChannelInfoService.class);
    Channel channel = channelInfoService.getChannel(movie.channelKey);

    Intent intent = new Intent(mContext, MainActivity.class);
    intent.setData(Contract.getAuthorityUri(mContext).buildUpon()
        .appendPath("reminders").appendPath(""+movie.getId())
        .build());
    intent.putExtra("entityId", movie.getId());
    intent.putExtra("entityType", movie.getEntityType());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pintent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    builder
        .setSmallIcon(R.drawable.ic_tv_passive)
        .setTicker(mContext.getString(R.string.tv_reminder_notificaiton_ticker, movie.title))
        .setWhen(movie.startTimestamp)
        .setAutoCancel(true)
        .setContentTitle(movie.title)
        .setPriority(0)
        .setSubText(mContext.getString(R.string.tv_reminder_notificaiton_description, mContext.getString(R.string.application_name)))
        .setDefaults(Notification.DEFAULT_ALL)
        .setContentIntent(pintent);

    if(channel != null) {
      builder.setContentText(channel.name);
    }

    Notification notification = builder.build();
    // The id comes from the movie, so a second reminder for the same movie replaces the first
    // notification.
    nm.notify(movie.getIdWithPriorityForEpgId(), notification);
  }
}
