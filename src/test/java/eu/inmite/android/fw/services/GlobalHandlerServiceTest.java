/*
 * Checks that GlobalHandlerService, taken from the SL lookup, passes one message sent from a
 * background thread to every listener registered for its what code, on the main thread and in
 * registration order. The listeners record the message's argument and whether they ran on the main
 * looper. The worker is joined before the main looper is idled, so the message is already queued
 * when it runs.
 */
package eu.inmite.android.fw.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import eu.inmite.android.fw.SL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.dalbenia.android.R;

@RunWith(RobolectricTestRunner.class)
public class GlobalHandlerServiceTest {

    @Test
    public void deliversMessageFromWorkerThreadToEveryListenerOnMainThread() throws InterruptedException {
        final GlobalHandlerService bus = SL.get(RuntimeEnvironment.getApplication(), GlobalHandlerService.class);
        final List<String> received = new ArrayList<>();
        Handler.Callback first = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                received.add("first " + msg.arg1 + " " + (Looper.myLooper() == Looper.getMainLooper()));
                return true; // handled: must not stop delivery to the others
            }
        };
        Handler.Callback second = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                received.add("second " + msg.arg1 + " " + (Looper.myLooper() == Looper.getMainLooper()));
                return false;
            }
        };
        bus.addListener(R.id.message_recording_add, first);
        bus.addListener(R.id.message_recording_add, second);
        bus.addListener(R.id.message_recording_add, first); // registered once only

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // arg1 7 is a marker that shows up in the recorded strings; the message's target
                // is the bus's own handler.
                bus.sendMessage(Message.obtain(bus.getHandler(), R.id.message_recording_add, 7, 0));
            }
        });
        worker.start();
        worker.join();
        // Runs the messages queued on the main looper, including the one the worker posted.
        shadowOf(Looper.getMainLooper()).idle();

        // A single entry for first shows that the duplicate add was ignored, and second's entry
        // shows that a true return did not stop delivery.
        assertEquals(Arrays.asList("first 7 true", "second 7 true"), received);
    }
}
