/*
 * Drives ReminderAlarmManager against Robolectric's shadow alarm and notification managers.
 * schedule turns programmes into alarms and cancels the one passed as removed; onReceive, given
 * the intent an alarm would deliver, posts a notification or not depending on the programme's end.
 */
package tv.dalbenia.android.core.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import tv.dalbenia.android.api.model.MovieEntity;

/**
 * Reminder times: an alarm five minutes before the programme starts, none for a programme that starts
 * sooner, the removed programme's alarm cancelled, and no notification once the programme is over.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmManagerTest {

	private static final long MIN = 60 * 1000;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records the alarms set on the app's AlarmManager, so they can be read back.
	 */
	private final ShadowAlarmManager mAlarms = Shadows.shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

	private static MovieEntity programme(int epgId, long start) {
		MovieEntity me = new MovieEntity();
		me.epgId = epgId;
		me.type = MovieEntity.TYPE_EPG;
		me.channelKey = "dal1";
		me.title = "P" + epgId;
		me.startTimestamp = start;
		// Every programme lasts 30 minutes on dal1 and is titled P followed by its id.
		me.endTimestamp = start + 30 * MIN;
		return me;
	}

	@Test
	public void anAlarmGoesFiveMinutesBeforeTheStartAndTheRemovedOnesIsCancelled() {
		long now = System.currentTimeMillis();
		MovieEntity later = programme(1, now + 60 * MIN);
		// later gets an alarm at now + 55 min; soon starts in 4 min, inside the 5-minute lead, so
		// it gets none.
		MovieEntity soon = programme(2, now + 4 * MIN);
		ReminderAlarmManager manager = new ReminderAlarmManager(mApp);

		manager.schedule(Arrays.asList(later, soon), null);
		List<ShadowAlarmManager.ScheduledAlarm> alarms = mAlarms.getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(later.startTimestamp - 5 * MIN, alarms.get(0).getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());

		// An empty list with later as the removed programme cancels its alarm.
		manager.schedule(Arrays.<MovieEntity>asList(), later);
		assertTrue(mAlarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void theAlarmNotifiesOnlyWhileTheProgrammeIsNotOver() {
		ShadowNotificationManager notifications = Shadows.shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		long now = System.currentTimeMillis();
		new ReminderAlarmManager(mApp).schedule(Arrays.asList(programme(1, now + 10 * MIN)), null);
		// The intent saved in the alarm's PendingIntent is what the alarm would deliver to the
		// receiver.
		Intent fired = Shadows.shadowOf(mAlarms.getScheduledAlarms().get(0).operation).getSavedIntent();

		// An end one minute in the past means the programme is over, so nothing is posted.
		fired.putExtra("endTimestamp", now - MIN);
		// A fresh instance made through the no-argument constructor, the way the system creates a
		// receiver.
		new ReminderAlarmManager().onReceive(mApp, fired);
		assertEquals(0, notifications.size());

		fired.putExtra("endTimestamp", now + 40 * MIN);
		new ReminderAlarmManager().onReceive(mApp, fired);
		assertEquals("P1", Shadows.shadowOf(notifications.getNotification(1)).getContentTitle());
	}
}
