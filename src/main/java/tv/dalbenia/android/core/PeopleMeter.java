/*
 * Reports playback events for the last played movie entity as JSON messages to a RabbitMQ
 * exchange. When the setting allows it at construction, a low-priority handler thread is started.
 * play and stop build event objects from PlayerSupport's last entity and service type, then queue
 * them on that thread, where handleMessage publishes them through callInternall. A live-channel
 * OPEN is held back for a configured minimum duration and dropped if stop comes first, and a
 * KEEP_OPENED message repeats every ten minutes after play until stop. Publishing fetches the
 * OAuth id when it is missing and reconnects when the connection or outgoing channel is unusable;
 * the access token serves as the AMQP password.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.PossibleAuthenticationFailureException;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Acts as the Handler.Callback of its own service thread, so every publish that goes through the
 * message queue runs on that one thread, in queue order.
 */
public class PeopleMeter implements Handler.Callback {
    public static final String EVENT_TYPE_CLOSE = "CLOSE";

    public static final String EVENT_TYPE_OPEN = "OPEN";

    /**
     * 10 * 60 * 1000 = 600000 ms between KEEP_OPENED messages.
     */
    public static final int KEEP_OPEN_INTERVAL = 10 * 60 * 1000;

    /**
     * Both start codes carry the ObjectNode to publish in msg.obj. NORMAL_START is sent at once,
     * and DELAYED_START after the minimum watching duration.
     */
    private static final int MSG_NORMAL_START = 1;
    private static final int MSG_DELAYED_START = 2;

    /**
     * Carries no payload; handleMessage reschedules it after each send, so it repeats until stop
     * removes it.
     */
    private static final int MSG_KEEP_OPEN = 3;

    /**
     * The looper and handler exist only if the setting was on at construction and stay null
     * otherwise, which is why each public entry point checks mEnabled first.
     */
    private Looper mServiceLooper;

    private Handler mServiceHandler;

    /**
     * Both are replaced by initRabbitMQ, and callInternall checks that both are open before it
     * publishes.
     */
    private Connection mConnection;
    private Channel mChannelOUT;
    /**
     * Set inside the connect loop of initRabbitMQ, and null until it first runs; the routing key
     * also goes out as the replyTo property.
     */
    private String exchangeNameOut;

    private String mRoutingKey;

    /**
     * Starts from the setting, and is cleared when a connect is refused. Once it is false, public
     * methods do nothing and queued messages are ignored.
     */
    private boolean mEnabled;

    /**
     * isOpen needs this flag; the shutdown listener of the outgoing channel resets it to false.
     */
    private boolean mSuccessfulInit = false;

    /**
     * True while a delayed live OPEN waits in the queue. callDelayed and stop write it on the
     * caller's thread, and handleMessage writes it on the service thread.
     */
    private boolean mDelayedStartRequired = false;

    /**
     * Loaded on demand by initOuthId, then sent both as the AMQP user id and as the "id" field of
     * each message.
     */
    private String mOAuthId;

    private final Context mContext;

    public PeopleMeter(Context mContext) {
        this.mContext = mContext;
        final AppSettingsService as = SL.get(mContext, AppSettingsService.class);
        // Read once here, so turning the setting on later does not create the thread;
        // autoOpenClose checks the setting again on each event.
        if (as.isPeoplemeterEnabled()) {
            this.mEnabled = true;
            HandlerThread thread = new HandlerThread("Service");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            mServiceLooper = thread.getLooper();
            mServiceHandler = new Handler(mServiceLooper, this);
        } else {
            this.mEnabled = false;
        }
    }

    /**
     * Initializes the RabbitMQ connection and the outgoing channel.
     */
    public void initRabbitMQ() throws KeyManagementException, NoSuchAlgorithmException, URISyntaxException, IOException {
        // When disabled, the method returns without connecting and without throwing.
        if (mEnabled) {
            // make sure it is closed properly
            if (isOpen()) {
                close();
            }

            final AppSettingsService as = SL.get(mContext, AppSettingsService.class);
            final ConfigService cs = SL.get(mContext, ConfigService.class);

            boolean refreshToken;
            // Loops only while a token refresh succeeded. A failed refresh or a timeout ends with an
            // IOException, so the createChannel call below is not reached.
            do {
                // Reset on each pass, so only a successful token refresh repeats the loop.
                refreshToken = false;
                try {
                    // The settings are read inside the loop, so a retry after a refresh uses the
                    // new access token as the password.
                    String rmqurl = as.getMessagingAmqpUrl();
                    String rmqauth = cs.getAmqpUser();
                    String rmqpasswd = as.getAccessToken();
                    String rmqvhost = cs.getAmqpVhost();

                    DebugLog.d("PeopleMeter.initRabbitMQ() " + rmqurl + " " + rmqauth + "  " + rmqvhost);

                    mRoutingKey = "peoplemeter";
                    exchangeNameOut = "peoplemeter_OUT";

                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setUri(rmqurl);
                    factory.setUsername(rmqauth);
                    factory.setPassword(rmqpasswd);
                    factory.setVirtualHost(rmqvhost);

                    // Each connect attempt creates a new two-thread pool for the connection's
                    // work.
                    ExecutorService es = Executors.newFixedThreadPool(2);
                    mConnection = factory.newConnection(es);
                } catch (PossibleAuthenticationFailureException e) {
                    // the access token is used as the amqp password, so it may need refreshing
                    try {
                        DebugLog.d("PeopleMeter.initRabbitMQ() - access token is expired");
                        final ServerApiService api = SL.get(mContext, ServerApiService.class);
                        api.refreshAccessToken(); // updates our token
                        refreshToken = true;
                    } catch (ApiException e1) {
                        DebugLog.e("PeopleMeter.initRabbitMQ() - refreh access token failed", e1);
                        throw new IOException("access token refresh failed", e1);
                    }
                } catch (ConnectException e) {
                    // Disables metering both in memory and in the stored settings, so later
                    // sessions also skip it, then rethrows to the caller.
                    DebugLog.e("PeopleMeter.initRabbitMQ() - connection failed, disabling peoplemeter", e);
                    mEnabled = false;
                    SL.get(mContext, AppSettingsService.class).setPeoplemeterEnabled(false);
                    throw e;
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    // Wrapped so that callers only have to handle the declared IOException.
                    throw new IOException("connection timed out", e);
                }
            } while (refreshToken);  //probably we have now the new token

            DebugLog.d("PeopleMeter.initRabbitMQ() - connected, creating channels");

            // The listeners below only log, except the shutdown listener, which clears
            // mSuccessfulInit.
            mChannelOUT = mConnection.createChannel();

            mChannelOUT.addReturnListener(new ReturnListener() {
                @Override
                public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    DebugLog.d("PeopleMeter ReturnListener: Result code " + replyCode + ", replyText: " + replyText + ", exchange: " + exchange + ", routing key:" + routingKey);
                }
            });

            mChannelOUT.addConfirmListener(new ConfirmListener() {
                @Override
                public void handleNack(long deliveryTag, boolean multiple) throws IOException {
                    DebugLog.d("PeopleMeter ConfirmListener NACK: deliveryTag: " + deliveryTag + ", multiple: " + multiple);
                }

                @Override
                public void handleAck(long deliveryTag, boolean multiple) throws IOException {
                    DebugLog.d("PeopleMeter ConfirmListener  ACK: deliveryTag: " + deliveryTag + ", multiple: " + multiple);
                }
            });

            mChannelOUT.addFlowListener(new FlowListener() {
                @Override
                public void handleFlow(boolean active) throws IOException {
                    DebugLog.d("PeopleMeter FlowListener: active: " + active);
                }
            });

            mChannelOUT.addShutdownListener(new ShutdownListener() {
                @Override
                public void shutdownCompleted(ShutdownSignalException e) {
                    mSuccessfulInit = false;
                    DebugLog.d("PeopleMeter mChannelOUT ShutdownListener: " + e);
                }
            });

        }
    }

    public boolean isOpen() {
        // All three must hold: a connection exists, it is open, and mSuccessfulInit is set.
        return mConnection != null && mConnection.isOpen() && mSuccessfulInit;
    }

    /**
     * Closes the RabbitMQ connection.
     */
    public void close() {
        // Abort runs on the service thread, so it comes after publishes already queued. The
        // channel is aborted before the connection, and only when each is still open.
        if (mEnabled) {
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mChannelOUT != null && mChannelOUT.isOpen()) {
                            mChannelOUT.abort();
                        }

                        if (mConnection != null && mConnection.isOpen()) {
                            mConnection.abort();
                        }
                    } catch (IOException e) {
                        DebugLog.e("PeopleMeter.close() - failed", e);
                    }
                }
            });
        }
    }

    public void play(int position) {
        if (mEnabled) {
            // Sends the OPEN event for whatever entity PlayerSupport last recorded.
            autoOpenClose(EVENT_TYPE_OPEN, position);

            // set next keep-open time
            mServiceHandler.sendEmptyMessageDelayed(MSG_KEEP_OPEN, KEEP_OPEN_INTERVAL);
        }
    }

    public void stop(int position) {
        if (mEnabled) {
            // While a delayed live-channel OPEN is still pending, no CLOSE is sent. The pending
            // OPEN is dropped instead, so a view shorter than the minimum duration reports
            // neither event.
            if (!mDelayedStartRequired) {
                autoOpenClose(EVENT_TYPE_CLOSE, position);
            } else {
                mServiceHandler.removeMessages(MSG_DELAYED_START);
                mDelayedStartRequired = false;
            }
            // Also cancels a keep-alive that handleMessage has already rescheduled.
            mServiceHandler.removeMessages(MSG_KEEP_OPEN);
        }
    }

    private void autoOpenClose(String et, int position) {
        final AppSettingsService as = SL.get(mContext, AppSettingsService.class);
        DebugLog.d("PeopleMeter.autoOpenClose()");

        // Checks the stored setting on each event, so clearing it, for example after a refused
        // connection, silences events.
        if (as.isPeoplemeterEnabled()) {
            DebugLog.d("PeopleMeter.autoOpenClose() - enabled");

            // A new event replaces any live OPEN that is still waiting for its minimum duration.
            mServiceHandler.removeMessages(MSG_DELAYED_START);

            // With no last entity, nothing is sent. One entity may match several of the checks
            // below, and each match sends its own event.
            final MovieEntity me = PlayerSupport.getLastMovieEntity();
            final String serviceType = PlayerSupport.getLastServiceType();

            if (me != null) {
                if (me.isVod() || me.isOpvr()) {
                    vodEvent(et, me.getId(), position);
                }

                if (me.isPvrProgram()) {
                    pvrEvent(et, me.channelKey, me.epgId, me.pvrProgramId, position);
                }

                if (me.isTVProgram()) {
                    if (MovieEntity.SERVICE_TYPE_LIVE_TV.equals(serviceType)) {
                        // Live TV passes position -1, so tvEvent leaves out the position and
                        // delays an OPEN.
                        tvEvent(et, "CHANNEL", me.channelKey, me.getIdWithPriorityForEpgId(), -1);
                    }
                    if (MovieEntity.SERVICE_TYPE_STARTOVER_TV.equals(serviceType)) {
                        tvEvent(et, "STARTOVERTV", me.channelKey, me.getIdWithPriorityForEpgId(), position);
                    }
                    if (MovieEntity.SERVICE_TYPE_TIMESHIFT_TV.equals(serviceType)) {
                        tvEvent(et, "TIMESHIFT", me.channelKey, me.getIdWithPriorityForEpgId(), position);
                    }
                    if (MovieEntity.SERVICE_TYPE_PAUSE_TV.equals(serviceType)) {
                        tvEvent(et, "PAUSETV", me.channelKey, me.getIdWithPriorityForEpgId(), position);
                    }
                }
            }
        }
    }

    private void vodEvent(String eventType, int vodId, int position) {
        final ObjectNode obj = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
        // For example, eventType OPEN gives the event name "VOD_OPEN".
        obj.put("event", "VOD_" + eventType);
        obj.put("entityId", vodId);
        obj.put("position", position);
        call(obj);

    }

    private void pvrEvent(String eventType, String channelKey, Integer epgId, Integer pvrProgramId, int position) {

        // The channel key is turned into a numeric channelId; an unknown key sends nothing.
        final tv.dalbenia.android.model.Channel c = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);
        if (c != null) {
            int channelId = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey).channelId;
            final ObjectNode obj = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
            obj.put("event", "PVR_" + eventType);
            obj.put("channelId", channelId);
            obj.put("pvrProgramId", pvrProgramId);
            obj.put("epgId", epgId);
            obj.put("position", position);
            call(obj);
        }
    }

    private void tvEvent(String eventType, String serviceType, String channelKey, int epgId, int position) {
        // Like pvrEvent, unknown channel keys are skipped silently.
        final tv.dalbenia.android.model.Channel c = SL.get(mContext, ChannelInfoService.class).getChannel(channelKey);
        if (c == null) {
            return;
        }
        final int channelId = c.channelId;
        final ObjectNode obj = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
        // For example, a TIMESHIFT CLOSE at position 1200 gives "TIMESHIFT_CLOSE" with position
        // 1200, sent at once, while a live OPEN gives "CHANNEL_OPEN" with no position and goes
        // through callDelayed.
        obj.put("event", serviceType + "_" + eventType);
        obj.put("channelId", channelId);
        obj.put("epgId", epgId);
        // callInternall later overwrites this with the publish time, so a delayed OPEN carries the
        // time it was sent.
        obj.put("timestamp", System.currentTimeMillis());
        if (position > -1) {
            obj.put("position", position);
        }

        // live channel opens are reported only after the minimum watching duration
        if (EVENT_TYPE_OPEN.equals(eventType) && position == -1) {
            callDelayed(obj);
        } else {
            call(obj);
        }
    }

    /**
     * Called on the service thread by handleMessage, so it publishes directly instead of queueing.
     */
    private void keepOpenedInternal() {
        final ObjectNode obj = ServerApiService.getJSONMapper().getNodeFactory().objectNode();
        obj.put("event", "KEEP_OPENED");
        callInternall(obj);
    }

    private void call(ObjectNode obj) {
        // Hands the event to the service thread, so network work never runs on the caller's
        // thread.
        mServiceHandler.obtainMessage(MSG_NORMAL_START, obj).sendToTarget();
    }

    private void callDelayed(ObjectNode obj) {
        // The flag is set before the message is scheduled, so a stop that follows at once already
        // sees it. The delay from the settings is in milliseconds.
        mDelayedStartRequired = true;
        mServiceHandler.sendMessageDelayed(mServiceHandler.obtainMessage(MSG_DELAYED_START, obj), SL.get(mContext, AppSettingsService.class).getPeoplemeterWatchingMinimumDuration());
    }

    /**
     * Runs on the service thread. If the OAuth id cannot be loaded, it stays empty and the message
     * is still built and sent.
     */
    private void callInternall(ObjectNode obj) {

        // OAuth id not loaded yet
        if (TextUtils.isEmpty(mOAuthId)) {
            try {
                initOuthId();
            } catch (ApiException e) {
                DebugLog.e("PeopleMeter.initOuthId() failed", e);
            }
        }

        AMQP.BasicProperties.Builder builder = new AMQP.BasicProperties.Builder();
        builder.correlationId("a_people_meter");
        builder.userId(mOAuthId);
        builder.contentType("application/json");
        builder.replyTo(mRoutingKey);

        AMQP.BasicProperties props = builder.build();

        // Every published message gets id, deviceId and timestamp, whatever event built it.
        obj.put("id", mOAuthId);
        obj.put("deviceId", Application.getDeviceID(mContext));
        obj.put("timestamp", System.currentTimeMillis());

        final ObjectMapper m = ServerApiService.getJSONMapper();
        StringWriter sw = new StringWriter();
        try {
            // The JSON is serialized before the connection check, so it is ready if a reconnect
            // succeeds.
            JsonGenerator jg = m.getFactory().createJsonGenerator(sw);
            m.writeTree(jg, obj);
        } catch (IOException e) {
            // should never happen
        }

        // Reconnection is tried when there is no connection, it is closed, or the outgoing
        // channel is missing or closed.
        if (mConnection == null || !mConnection.isOpen() || mChannelOUT == null || !mChannelOUT.isOpen()) {
            try {
                DebugLog.d("PeopleMeter - attempting to reopen connection");
                // no usable channel, so drop any old connection and try to open a new one
                if (mConnection != null && mConnection.isOpen()) {
                    // The old connection is dropped before a new one is opened.
                    mConnection.abort();
                }
                // initRabbitMQ may refresh the access token, so the OAuth id is fetched again
                // afterwards.
                initRabbitMQ();
                initOuthId();
            } catch (Exception e) {
                DebugLog.e("PeopleMeter.call() - reopen connection failed", e);
                // If the reconnect fails, this event is dropped; it is not queued for a later try.
                return;
            }
        }

        try {
            DebugLog.v("Peoplemeter: " + sw.toString());
            // The JSON string is encoded with the platform default charset.
            mChannelOUT.basicPublish(exchangeNameOut, mRoutingKey, props, sw.toString().getBytes());
        } catch (IOException e) {
            DebugLog.e("PeopleMeter.call() - publish failed", e);
        }
    }


    private void initOuthId() throws ApiException {
        final AppSettingsService as = SL.get(mContext, AppSettingsService.class);
        // Asks the server for the token info of the current access token and keeps its id; a
        // failure leaves mOAuthId unchanged and throws ApiException.
        mOAuthId = SL.get(mContext, ServerApiService.class).getTokenInfo(as.getAccessToken()).id;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // While disabled, queued messages are consumed without being sent; true is returned either
        // way, so the Handler does no further handling.
        if (mEnabled) {
            try {
                if (msg.what == MSG_KEEP_OPEN) {
                    keepOpenedInternal();
                    // Rescheduled only after sending, so one chain keeps a ten-minute rhythm until
                    // stop removes it.
                    mServiceHandler.sendEmptyMessageDelayed(MSG_KEEP_OPEN, KEEP_OPEN_INTERVAL);
                }
                if (msg.what == MSG_DELAYED_START) {
                    // Cleared before publishing, so a stop that comes after this point sends a
                    // CLOSE.
                    mDelayedStartRequired = false;
                }

                if (msg.what == MSG_NORMAL_START || msg.what == MSG_DELAYED_START) {
                    callInternall((ObjectNode) msg.obj);
                }
            } catch (Exception e) {
                // Catches every exception, so one failed publish does not end the looper thread.
                DebugLog.e("PeopleMeter.call() - failed", e);
            }
        }
        return true;
    }
}
