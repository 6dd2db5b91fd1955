/*
 * Plays the set-top box's part on the AMQP broker against a Robolectric-run app that is started
 * and signed in before each test. A server-named queue bound to the Out exchange under ROUTE
 * gathers every command the app publishes, parsed as JSON, into mCommands. The tests call Remote,
 * take the command they expect with next, reply through answer on the In exchange, and check what
 * the listener recorded in mPlayerInfos and mTracks.
 */
package tv.dalbenia.android.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Remote's wire rules, with the test in the set-top box's place on the broker (.ci/broker must be running):
 * it reads the commands the app publishes for the box and answers them itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

	/**
	 * The routing key the app should publish under and name as reply-to once
	 * setStbMessagingId("stb1001a") has picked the box.
	 */
	private static final String ROUTE = "route_stb1001a";
	private static final ObjectMapper JSON = new ObjectMapper();

	/** A command as the box receives it. */
	private static final class Command {
		final Envelope envelope;
		final AMQP.BasicProperties props;
		final JsonNode body;

		Command(Envelope envelope, AMQP.BasicProperties props, byte[] body) throws Exception {
			this.envelope = envelope;
			this.props = props;
			// The body is parsed on delivery, so a non-JSON command fails inside handleDelivery
			// and is rethrown there as an IllegalStateException.
			this.body = JSON.readTree(body);
		}
	}

	private AppRun mRun;
	private AppSettingsService mSettings;
	private Connection mBox;
	private Channel mChannel;
	/**
	 * Filled on the broker client's consumer thread and drained by find on the test thread, which
	 * is why a blocking queue is used.
	 */
	private final BlockingQueue<Command> mCommands = new LinkedBlockingQueue<>();
	private final List<PlayerInfo> mPlayerInfos = new ArrayList<>();
	private final List<AudioSubtitleTracks> mTracks = new ArrayList<>();
	private Remote mRemote;

	@Before
	public void connect() throws Exception {
		// The app must finish its anonymous start, then sign in, and only then list boxes for the
		// remote, so Remote has a box to address.
		mRun = AppRun.start();
		// the anonymous start has loaded before the user signs in
		assertTrue(mRun.waitFor(ProjectBaseActivity::isLoadedAfterStart, 15000));
		((ProjectBaseActivity) mRun.activity).processLogin(mRun.backend.authCode());
		assertTrue(mRun.waitFor(() -> !SL.get(mRun.app, ServerApiService.class).getStbsForRemote(mRun.app).isEmpty(), 15000));
		mSettings = SL.get(mRun.app, AppSettingsService.class);
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUri(mSettings.getMessagingAmqpUrl());
		mBox = factory.newConnection();
		mChannel = mBox.createChannel();
		// The no-argument queueDeclare gives a server-named, exclusive, auto-delete queue, so each
		// run gets its own queue that goes away with the connection.
		String queue = mChannel.queueDeclare().getQueue();
		mChannel.queueBind(queue, mSettings.getMessagingOutExchangeName(), ROUTE);
		// With auto-ack a command is acknowledged on delivery and is never delivered twice.
		mChannel.basicConsume(queue, true, new DefaultConsumer(mChannel) {
			@Override
			public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties props, byte[] body) {
				try {
					mCommands.add(new Command(envelope, props, body));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		mRemote = new Remote(mRun.activity);
		mRemote.setPlayerInfoUpdateListener(new IPlayerInfoUpdateListener() {
			@Override
			public void onPlayerInfoUpdate(PlayerInfo playerInfo) {
				mPlayerInfos.add(playerInfo);
			}

			@Override
			public void onAudioSubtitlesTracksUpdate(AudioSubtitleTracks tracks) {
				mTracks.add(tracks);
			}

			@Override
			public void onParentalControlError() {
			}

			@Override
			public void onSTBNotResponding(int count) {
			}

			@Override
			public void onFatalConnectionError(String reason, Throwable t) {
			}
		});
		mRemote.setStbMessagingId("stb1001a");
	}

	@After
	public void close() throws Exception {
		if (mRemote != null) {
			// Remote is closed before the test's own connection is aborted, and the app is stopped
			// last.
			mRemote.close();
			mRemote.stopRemote();
		}
		if (mBox != null) {
			mBox.abort();
		}
		if (mRun != null) {
			mRun.stop();
		}
	}

	@Test
	public void aCommandIsAJsonRpcCallWhoseCorrelationIdNamesIt() throws Exception {
		// The first poll shows that Remote is already publishing before the command under test is
		// sent; the poll is never answered.
		next("getPlayerInfo2");
		mRemote.vodPlay(105, "nordic", null, 0);
		Command c = next("vodPlay");
		// Remote assigns the id, so it is read back rather than predicted.
		int id = c.body.get("id").asInt();
		// a null parameter is left out of params, and only Integers are numbers
		assertEquals(JSON.readTree("{\"jsonrpc\":\"2.0\",\"method\":\"vodPlay\",\"id\":" + id + ",\"params\":[105,\"nordic\",0]}"), c.body);
		// The correlation id is "a$", the method, the parameters joined by "|" with null written
		// out, then the id: with id 7 this is "a$vodPlay$105|nordic|null|0$7".
		assertEquals("a$vodPlay$105|nordic|null|0$" + id, c.props.getCorrelationId());
		assertEquals(ROUTE, c.props.getReplyTo());
		assertEquals("application/json", c.props.getContentType());
		assertEquals(mSettings.getMessagingOutExchangeName(), c.envelope.getExchange());
		mRemote.mute(true);
		Command mute = next("mute");
		// true is sent as the string "true", since only Integers become JSON numbers.
		assertEquals("[\"true\"]", mute.body.get("params").toString());
		// Ids grow from one command to the next.
		assertTrue(mute.body.get("id").asInt() > id);
	}

	@Test
	public void repliesOnTheReplyToKeyReachTheListener() throws Exception {
		Command poll = next("getPlayerInfo2");
		answer(poll, "{\"standbyMode\":false,\"mode\":\"TV\",\"capability\":{},\"state\":{\"position\":12,\"duration\":60},"
				+ "\"volume\":{},\"flags\":{\"audio_subtitle_tracks\":true},\"media\":{\"channelKey\":\"dal1\"},\"parentalControl\":{}}");
		// Replies come back asynchronously, so the test waits for the listener rather than
		// checking at once.
		assertTrue(mRun.waitFor(() -> mPlayerInfos.size() == 1, 5000));
		assertEquals("dal1", mPlayerInfos.get(0).media.channelKey);
		assertEquals(12, mPlayerInfos.get(0).state.position);
		// the tracks are asked for the new media, and their answer is told apart by its correlation id
		answer(next("getAudioSubtitleTracks"), "{\"audio\":2,\"audioTracks\":[{\"id\":1,\"language\":\"eng\"},{\"id\":2,\"language\":\"deu\"}],"
				+ "\"subtitle\":0,\"subtitleTracks\":[]}");
		assertTrue(mRun.waitFor(() -> mTracks.size() == 1, 5000));
		assertEquals("deu", mTracks.get(0).getCurrentAudio().language);
		// Remote keeps the last tracks it received and returns them.
		assertEquals(mTracks.get(0), mRemote.getAudioSubtitleTracks());
	}

	@Test
	public void aCommandRefusedForThePinIsSentOnceMoreWithThePinTyped() throws Exception {
		next("getPlayerInfo2");
		// "{pin}" is the placeholder the app sends before any PIN is typed.
		mRemote.programPlay(410119, "{pin}", 30);
		Command refused = next("programPlay");
		answer(refused, "{\"requiredPin\":true,\"parentalLock\":true,\"pinOk\":false}");
		assertTrue(mRun.waitFor(() -> pinDialog() != null, 5000));
		((EditText) editText(pinDialog().getDialog().getWindow().getDecorView())).setText("1234");
		// Once the PIN is in the dialog's field, the app is expected to repeat the refused
		// command.
		Command again = next("programPlay");
		// the PIN typed in place of the placeholder, the id and the time numbers as they were sent
		assertEquals("[410119,\"1234\",30]", again.body.get("params").toString());
		assertTrue(again.body.get("id").asInt() > refused.body.get("id").asInt());
		// one replay only
		mSettings.setParentLockStatus(false, true);
		mRun.run(1000);
		// find drains whatever arrived within that second, so null means no further programPlay
		// came.
		assertNull(find("programPlay"));
	}

	// ---------------------------------------------------------------------------------------------

	/** The next command of the method the box gets, within 5 s; polls and other commands before it are skipped. */
	private Command next(String method) throws Exception {
		Command c = null;
		// Each round drains mCommands and then gives the app 50 ms through mRun.run before looking
		// again.
		for (long end = System.currentTimeMillis() + 5000; c == null && System.currentTimeMillis() < end; ) {
			c = find(method);
			mRun.run(50);
		}
		assertTrue("the box got no " + method, c != null);
		return c;
	}

	private Command find(String method) {
		// Commands of other methods are taken off the queue and dropped, so a later call can't
		// find them.
		for (Command c; (c = mCommands.poll()) != null; ) {
			if (method.equals(c.body.get("method").asText())) {
				return c;
			}
		}
		return null;
	}

	/** Answers as the box does: on the In exchange, under the reply-to key, with the correlation id copied. */
	private void answer(Command c, String result) throws Exception {
		// The id is copied as the JSON node it was, and the result is spliced in raw, so it has to
		// be valid JSON.
		String reply = "{\"jsonrpc\":\"2.0\",\"id\":" + c.body.get("id") + ",\"result\":" + result + "}";
		// The reply carries only the correlation id, which is how Remote matches it to the call it
		// made.
		mChannel.basicPublish(mSettings.getMessagingInExchangeName(), c.props.getReplyTo(),
				new AMQP.BasicProperties.Builder().correlationId(c.props.getCorrelationId()).build(), reply.getBytes("UTF-8"));
	}

	private DialogFragment pinDialog() {
		for (Fragment f : ((ProjectBaseActivity) mRun.activity).getSupportFragmentManager().getFragments()) {
			// A PasswordDialog whose getDialog() is still null is passed over, so only a dialog
			// that exists is returned.
			if (f instanceof PasswordDialog && ((DialogFragment) f).getDialog() != null) {
				return (DialogFragment) f;
			}
		}
		return null;
	}

	private static View editText(View v) {
		if (v instanceof EditText) {
			return v;
		}
		// A depth-first search that returns the first EditText in child order; for a view that is
		// not a ViewGroup the loop does not run.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = editText(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
