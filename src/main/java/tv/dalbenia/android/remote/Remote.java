/*
 * Drives a set-top box by sending JSON-RPC 2.0 commands over RabbitMQ and handling its replies.
 * Every command goes through call(), which posts it to a low-priority background thread.
 * callInternall then builds the JSON body, encodes the method, parameters and a running id into
 * the correlation id, and publishes on the OUT channel. Replies arrive through a consumer on the
 * IN channel and are sorted in handleDelivery into player-state replies and command replies.
 * Player-state polling, the 5-second no-response watchdog and connection setup all run as messages
 * on the background handler, while listener callbacks go through a handler on the constructing
 * thread. Connection setup starts from setStbMessagingId, and a command refused for a parental
 * lock is stored and replayed when the global lock-changed message arrives.
 */
package tv.dalbenia.android.remote;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.PossibleAuthenticationFailureException;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.tools.jsonrpc.JsonRpcException;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ConfigService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Implements Handler.Callback only to receive the global parental-lock-changed message registered
 * in the constructor.
 */
public class Remote implements RemoteAPI, Closeable, Handler.Callback {

    /**
     * Codes 1 and 3 are handled by mServiceHandler on the background thread, and codes 2 and 4 by
     * mHandler on the thread that built this object.
     */
    private static final int MESSAGE_PLAYER_UPDATE = 1;
    private static final int MESSAGE_NOTIFY_UPDATE_LISTENERS = 2;
    private static final int MESSAGE_NO_RESPONSE_CHECKER = 3;
    private static final int MESSAGE_NOTIFY_UPDATE_AUDIO_SUBTITLES_TRACKS_LISTENERS = 4;

    /**
     * Milliseconds after each publish before the box is reported as not responding, unless a
     * delivery arrives first and cancels the check.
     */
    private static final int NO_RESPONSE_INTERVAL = 5000;
    /**
     * parseCommand splits the correlation id on these two characters, so parameter text is
     * expected to contain neither.
     */
    private static final String CALL_SIGNATURE_PARTS_DELIMITER = "$";
    private static final String CALL_SIGNATURE_PARAMS_DELIMITER = "|";

    /**
     * Poll delay after a command other than the poll itself, so a state change shows quickly;
     * UPDATE_INTERVAL is the regular poll period.
     */
    private static final int UPDATE_AFTER_CALL_INTERVAL = 800;
    private static final int UPDATE_INTERVAL = 5000;
    /**
     * The poll method is never stored in mSentParameters and never pulls the next poll forward in
     * call().
     */
    private static final String METHOD_GET_PLAYER_INFO = "getPlayerInfo2";

    private Context mContext;
    /**
     * All AMQP publishing, connection setup and poll scheduling run on this looper's thread.
     */
    private Looper mServiceLooper;
    private Handler mServiceHandler;
    /**
     * Created without a looper argument, so it runs on the thread that constructs Remote; listener
     * callbacks for updates go through it.
     */
    private Handler mHandler;

    private Connection mConnection;
    /**
     * mChannelIN only consumes replies; mChannelOUT publishes commands and carries the shutdown
     * listener that resets the polling state.
     */
    private Channel mChannelIN;
    private Channel mChannelOUT;
    /**
     * "route_" plus the messaging id; used as the IN queue binding key, the publish routing key
     * and the replyTo header.
     */
    private String mRoutingKey;
    /**
     * Incremented once per callInternall on the background thread, starting at 0 so the first id
     * is 1; it is both the JSON-RPC id and the last part of the correlation id.
     */
    private int operationIdCounter = 0;
    private IPlayerInfoUpdateListener mPlayerInfoUpdateListener;
    /**
     * Set when the IN consumer is registered and cleared when the OUT channel shuts down; isOpen()
     * requires it.
     */
    private boolean mSuccessfulInit = false;
    /**
     * Counts no-response checks that fired in a row and is passed to the listener; reset when a
     * poll fires after a response.
     */
    private int mNotRespondingCount;
    /**
     * True after any delivery, false after a no-response check or a channel shutdown; while false,
     * the poll handler keeps rescheduling itself.
     */
    private boolean mFirstResponseReceived;
    /**
     * Identifies the box; null until setStbMessagingId, and initRabbitMQ refuses to run while it
     * is null.
     */
    private String mMessagingId = null;
    private String exchangeNameIn;
    private String exchangeNameOut;

    private PlayerInfo mPlayerInfo;
    /**
     * Last track list from the box, tagged with the media it was fetched for so a stale list can
     * be detected.
     */
    private AudioSubtitleTracks mLastAudioSubtitleTracks;

    /**
     * The command refused for a parental lock, held until the lock-changed message replays it
     * once.
     */
    private CallMethodObject mLastFailedCommand;
    private CallMethodObject mLastCommandFromResponse;
    /** The parameters of each command but the poll, by its id, until the box answers it. */
    private final Map<Integer, Object[]> mSentParameters = new ConcurrentHashMap<Integer, Object[]>();

    /**
     * Must run on a thread with a Looper, because mHandler binds to the current thread; starts the
     * background thread before any command can be posted.
     */
    public Remote(Context context) {
        mContext = context;

        HandlerThread serviceThread = new HandlerThread("RemoteService");
        // Minimum priority keeps network and polling work from competing with the UI thread.
        serviceThread.setPriority(Thread.MIN_PRIORITY);
        serviceThread.start();
        mServiceLooper = serviceThread.getLooper();
        mServiceHandler = new Handler(mServiceLooper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // updatePlayerInfo only posts the poll, so this returns before any reply; until a
                // reply comes, nothing else reschedules polling, so the handler queues the next
                // poll itself 5 s later.
                if (msg.what == MESSAGE_PLAYER_UPDATE) {
                    try {
                        updatePlayerInfo();

                        if (!mFirstResponseReceived) {
                            mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
                            mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, UPDATE_INTERVAL);
                        } else {
                            // Once replies arrive, the next poll is scheduled by handleDelivery
                            // instead, and this only clears the missed-reply count.
                            mNotRespondingCount = 0;
                        }
                        return true;
                    } catch (Exception e) {
                        DebugLog.e("Remote.call(getPlayerInfo) - failed", e);
                    }
                }
                // Fires NO_RESPONSE_INTERVAL after a publish that got no delivery in between; the
                // count is pre-incremented, so the first miss reports 1, the next 2.
                if (msg.what == MESSAGE_NO_RESPONSE_CHECKER) {
                    DebugLog.w("Remote.mServiceLooper.handleMessage() - STB not responding");
                    mFirstResponseReceived = false;
                    if (mPlayerInfoUpdateListener != null) {
                        mPlayerInfoUpdateListener.onSTBNotResponding(++mNotRespondingCount);
                    }
                }

                return true;
            }
        });

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Fields are read when the message is handled, so a notification carries the
                // newest value even if several updates queued up.
                if (mPlayerInfoUpdateListener != null) {
                    if (msg.what == MESSAGE_NOTIFY_UPDATE_LISTENERS) {
                        mPlayerInfoUpdateListener.onPlayerInfoUpdate(mPlayerInfo);
                    }

                    if (msg.what == MESSAGE_NOTIFY_UPDATE_AUDIO_SUBTITLES_TRACKS_LISTENERS) {
                        mPlayerInfoUpdateListener.onAudioSubtitlesTracksUpdate(mLastAudioSubtitleTracks);
                    }
                }

                return true;
            }
        });

        // stopRemote removes this registration; until then, lock-change messages reach
        // handleMessage below.
        GlobalHandlerService service = SL.get(context, GlobalHandlerService.class);
        service.addListener(R.id.message_parental_control_lock_changed, this);
    }

    /**
     * Does nothing when the same id is set again; a new non-null id starts a reconnect on the
     * background thread, and a null id is stored without touching the connection. Failures reach
     * onFatalConnectionError on the background thread, not the main one.
     */
    public void setStbMessagingId(String stbMessagingId) {
        if (mMessagingId == null || !mMessagingId.equals(stbMessagingId)) {
            mMessagingId = stbMessagingId;

            if (mMessagingId != null) {
                mServiceHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            initRabbitMQ();
                        } catch (IOException e) {
                            DebugLog.e("Connection to remote server failed IO", e);
                            if (mPlayerInfoUpdateListener != null) {
                                mPlayerInfoUpdateListener.onFatalConnectionError(e.getMessage(), e);
                            }
                        } catch (Exception e) {
                            DebugLog.wtf("Connection to remote server failed", e);
                            if (mPlayerInfoUpdateListener != null) {
                                mPlayerInfoUpdateListener.onFatalConnectionError(e.getMessage(), e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * All three conditions are needed: a connection that is open but whose consumer was never
     * confirmed counts as closed.
     */
    public boolean isOpen() {
        return mConnection != null && mConnection.isOpen() && mSuccessfulInit;
    }

    /**
     * Runs on the background thread when posted from setStbMessagingId or called from
     * callInternall to reopen a dropped connection. It aborts any open connection, connects, opens
     * the OUT then IN channels, binds the reply queue and attaches listeners.
     */
    public void initRabbitMQ() throws KeyManagementException, NoSuchAlgorithmException, URISyntaxException, IOException {
        if (mMessagingId == null) {
            throw new IllegalStateException("Messaging ID was not set before RabittMQ inicialization phase.");
        }

        if (isOpen()) {
            mConnection.abort();
        }

        AppSettingsService settings = SL.get(mContext, AppSettingsService.class);
        ConfigService config = SL.get(mContext, ConfigService.class);

        // Allows one token refresh: on the first authentication failure repeat drops from 2 to 1,
        // the token is refreshed and the loop reconnects; a second failure drops it to 0 and
        // throws.
        int repeat = 2;
        do {
            try {

                // A "config_dalbenia_amqp_url" string resource, when the build defines one, takes
                // precedence over the URL from app settings. getIdentifier returns 0 when no such
                // resource exists.
                int amqp_url_exist = mContext.getResources().getIdentifier("config_dalbenia_amqp_url", "string", mContext.getPackageName());

                String serverUri;
                if(amqp_url_exist == 0){
                   serverUri = settings.getMessagingAmqpUrl();
                } else {
                    serverUri = mContext.getResources().getString(amqp_url_exist);
                }
                
                
                
                String user = config.getAmqpUser();
                // The password is the app's access token, which is why an authentication failure
                // leads to a token refresh rather than an error.
                String password = settings.getAccessToken();
                String vhost = config.getAmqpVhost();

                System.out.println(serverUri);
                System.out.println(user);
                System.out.println(vhost);

                DebugLog.d("Remote.initRabbitMQ() - init with " + mMessagingId);
                mRoutingKey = "route_" + mMessagingId;
                exchangeNameIn = settings.getMessagingInExchangeName();
                exchangeNameOut = settings.getMessagingOutExchangeName();

                final ConnectionFactory connectionFactory = new ConnectionFactory();
                connectionFactory.setUri(serverUri);
                connectionFactory.setUsername(user);
                connectionFactory.setPassword(password);
                connectionFactory.setVirtualHost(vhost);

                // The connection runs consumer callbacks on this two-thread pool, so
                // handleDelivery runs there and not on the background handler thread.
                ExecutorService es = Executors.newFixedThreadPool(2);
                mConnection = connectionFactory.newConnection(es);

                // Ends the loop only after a connection was created.
                repeat = 0;
            } catch (PossibleAuthenticationFailureException e) {
                try {
                    DebugLog.i("Remote.initRabbitMQ() - access token may be expired");
                    if (--repeat == 0) {
                        throw new IOException("Remote.initRabbitMQ() - init failed.");
                    }
                    // The next pass re-reads the access token from settings, so it picks up the
                    // refreshed one.
                    SL.get(mContext, ServerApiService.class).refreshAccessToken();

                } catch (ApiException e1) {
                    DebugLog.e("Remote.initRabbitMQ() - refreh access token failed", e1);
                    throw new IOException("Remote.initRabbitMQ() - refreh access token failed.");
                }
            } catch (TimeoutException e) {
                // A timeout leaves repeat unchanged, so the loop tries to connect again.
                e.printStackTrace();
            }
        } while (repeat > 0);


        if (mConnection != null) {
            mChannelOUT = mConnection.createChannel();
            mChannelIN = mConnection.createChannel();

            // Per-installation queue, not durable, not exclusive, auto-deleted once its last
            // consumer goes; binding it with the box's routing key limits it to that box's
            // replies.
            String queueName = mChannelIN.queueDeclare("client.android." + settings.getInstallationUUID(), false, false, true, null).getQueue();
            mChannelIN.queueBind(queueName, exchangeNameIn, mRoutingKey);

            // Auto-acknowledge is on, so each reply counts as handled as soon as it is delivered.
            mChannelIN.basicConsume(queueName, true, new Consumer() {
                @Override
                public void handleConsumeOk(String consumerTag) {
                    // The consumer is now live, so the first poll goes out 200 ms later, replacing
                    // any pending poll.
                    mSuccessfulInit = true;
                    mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
                    mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, 200);
                    DebugLog.d("Remote handleConsumeOk " + consumerTag);
                }

                @Override
                public void handleCancelOk(String consumerTag) {
                    DebugLog.d("Remote handleCancelOk " + consumerTag);
                }

                @Override
                public void handleCancel(String consumerTag) throws IOException {
                    DebugLog.d("Remote handleCancel " + consumerTag);
                }

                @Override
                public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
                    DebugLog.d("Remote mChannelIN handleShutdownSignal: " + sig.getMessage());
                }

                @Override
                public void handleRecoverOk(String consumerTag) {
                    DebugLog.d("Remote handleRecoverOk");
                }

                @Override
                public void handleDelivery(
                        String consumerTag
                        , Envelope envelope
                        , AMQP.BasicProperties properties
                        , byte[] body
                ) throws IOException {
                    Remote.this.handleDelivery(consumerTag, envelope, properties, body);
                }
            });

            mChannelOUT.addReturnListener(new ReturnListener() {
                @Override
                public void handleReturn(
                        int replyCode
                        , String replyText
                        , String exchange
                        , String routingKey
                        , AMQP.BasicProperties properties
                        , byte[] body) throws IOException {
                    DebugLog.d("Remote ReturnListener: Result code " + replyCode + ", replyText: " + replyText +
                            ", exchange: " + exchange + ", routing key:" + routingKey);
                }
            });

            mChannelOUT.addConfirmListener(new ConfirmListener() {
                @Override
                public void handleAck(long deliveryTag, boolean multiple) throws IOException {
                }

                @Override
                public void handleNack(long deliveryTag, boolean multiple) throws IOException {
                    DebugLog.d("Remote ConfirmListener: deliveryTag: " + deliveryTag + ", multiple: " + multiple);
                }
            });

            mChannelOUT.addFlowListener(new FlowListener() {
                @Override
                public void handleFlow(boolean active) throws IOException {
                    DebugLog.d("Remote FlowListener: active: " + active);
                }
            });

            mChannelOUT.addShutdownListener(new ShutdownListener() {
                @Override
                public void shutdownCompleted(ShutdownSignalException cause) {
                    // Clears the state and cancels pending polls and no-response checks, so
                    // polling stays stopped until a later init reaches handleConsumeOk.
                    mSuccessfulInit = false;
                    mFirstResponseReceived = false;

                    mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
                    mServiceHandler.removeMessages(MESSAGE_NO_RESPONSE_CHECKER);

                    DebugLog.d("Remote mChannelOUT ShutdownListener: " + cause);
                }
            });

        } else {
            throw new IOException("Remote: Connection null.");
        }
    }

    /**
     * Logs each outgoing message by consuming a queue named after the OUT exchange and messaging
     * id; it needs initRabbitMQ to have run first, since it uses mChannelOUT and exchangeNameOut.
     */
    public void enableDebugOutMonitoring() {
        try {
            mChannelOUT.basicConsume("queue_" + exchangeNameOut + "_" + mMessagingId, false, new Consumer() {
                @Override
                public void handleConsumeOk(String consumerTag) {
                    DebugLog.d("OUT: handleConsumeOk " + consumerTag);
                }

                @Override
                public void handleCancelOk(String consumerTag) {
                    DebugLog.d("OUT: handleCancelOk " + consumerTag);
                }

                @Override
                public void handleCancel(String consumerTag) throws IOException {
                    DebugLog.d("OUT: handleCancel " + consumerTag);
                }

                @Override
                public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
                    DebugLog.d("OUT: handleShutdownSignal");
                }

                @Override
                public void handleRecoverOk(String consumerTag) {
                    DebugLog.d("OUT: handleRecoverOk");
                }

                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    DebugLog.i("OUT: Remote.handleDelivery()" + envelope.getRoutingKey() + ", CID:" + properties.getCorrelationId() + ", message id:" + properties.getMessageId() + ", data:" + new String(body));
                }
            });
        } catch (IOException e) {
            DebugLog.e("failed", e);
        }
    }

    /**
     * Any delivery counts as a response and cancels all pending no-response checks. The search for
     * "result" covers the whole tree, and the reply is then treated as player state or, by its
     * "a$" correlation id, as the answer to a command.
     */
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        mFirstResponseReceived = true;
        mServiceHandler.removeMessages(MESSAGE_NO_RESPONSE_CHECKER);

        String message = new String(body);
        String correlationId = properties.getCorrelationId();
        String routingKey = envelope.getRoutingKey();

        JsonNode jsonRoot = ServerApiService.getJSONMapper().readTree(body);
        final JsonNode jsonResult = jsonRoot.findValue("result");

        if (jsonResult != null) {
            // Player state means standbyMode is present and either it is true or media is a JSON
            // object; for example standbyMode false with media null fails the test and is checked
            // as a command reply.
            if (jsonResult.findValue("standbyMode") != null && (jsonResult.get("standbyMode").asBoolean() || jsonResult.findValue("media") != null && jsonResult.findValue("media").isObject())) {

                DebugLog.v("Remote.handleDelivery() - updatePlayer result detected: " + routingKey + ", CID:" + correlationId + ", data:" + message);

                // A player-state reply schedules the next poll in 5 s; this keeps the regular
                // polling going once replies arrive.
                mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
                mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, UPDATE_INTERVAL);

                mPlayerInfo = ServerApiService.getJSONMapper().readValue(jsonResult.traverse(), PlayerInfo.class);
                notifyPlayerInfoUpdateListeners();

                // When the flags show tracks, the list is fetched only if none is cached or the
                // media changed; when they show none, the cache becomes the empty instance and
                // listeners are told.
                if (mPlayerInfo.flags != null) {
                    if (mPlayerInfo.flags.audio_subtitle_tracks) {
                        if (mLastAudioSubtitleTracks == null || !mPlayerInfo.media.equals(mLastAudioSubtitleTracks.sourceMedia)) {
                            getAudioSubtitleTracksInternal();
                        }
                    } else {
                        if (mLastAudioSubtitleTracks != null) {
                            mLastAudioSubtitleTracks = AudioSubtitleTracks.EMPTY_INSANCE;
                            notifyAudioSubtitleTracksUpdateListeners();
                        }
                    }
                }
            } else if (correlationId != null && correlationId.startsWith("a" + CALL_SIGNATURE_PARTS_DELIMITER)) {
                DebugLog.i("Remote.handleDelivery() " + routingKey + ", CID:" + correlationId + ", data:" + message);

                mLastCommandFromResponse = parseCommand(correlationId);
                // Taking the parameters out by id lets a replay send integers as integers; a poll
                // id was never stored and yields null.
                mLastCommandFromResponse.sentParameters = mSentParameters.remove(mLastCommandFromResponse.id);

                // A refusal needs requiredPin and parentalLock true and pinOk false; the command
                // is kept for replay and mContext is cast, so it must be a ProjectBaseActivity
                // here.
                if (jsonResult.findValue("requiredPin") != null && jsonResult.findValue("requiredPin").asBoolean() && jsonResult.findValue("parentalLock").asBoolean() && !jsonResult.findValue("pinOk").asBoolean()) {
                    DebugLog.d("Remote - unlock and retry");
                    if (mPlayerInfoUpdateListener != null) {
                        mPlayerInfoUpdateListener.onParentalControlError();
                    }
                    mLastFailedCommand = mLastCommandFromResponse;
                    ((ProjectBaseActivity) mContext).performUnlockOperation();
                }

                if (mLastCommandFromResponse.method.equals("getAudioSubtitleTracks")) {
                    mLastAudioSubtitleTracks = ServerApiService.getJSONMapper().readValue(jsonResult.traverse(), AudioSubtitleTracks.class);
                    // Tagging the list with the current media is what lets getAudioSubtitleTracks
                    // and the player-state branch tell whether it is stale.
                    mLastAudioSubtitleTracks.sourceMedia = mPlayerInfo.media;
                    notifyAudioSubtitleTracksUpdateListeners();
                }
            } else {
                DebugLog.d("Remote.handleDelivery() - unknown response: " + routingKey + ", CID:" + correlationId + ", data:" + message);
            }
        } else {
            DebugLog.wtf("Remote.handleDelivery() - not found result in JSON reply: " + routingKey + ", CID:" + correlationId + ", data:" + message);
        }
    }

    @Override
    public AudioSubtitleTracks getAudioSubtitleTracks() {
        if (mLastAudioSubtitleTracks != null && mPlayerInfo != null && mPlayerInfo.media != null && mPlayerInfo.media.equals(mLastAudioSubtitleTracks.sourceMedia)) {
            return mLastAudioSubtitleTracks;
        } else {
            return AudioSubtitleTracks.EMPTY_INSANCE;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == R.id.message_parental_control_lock_changed) {
            replayLastFailedCommandFromResponse();
        }

        return false;
    }

    /**
     * Example: "a$tvPlayLive$CT1|1234$7" gives method tvPlayLive, parameters CT1 and 1234, and id
     * 7. A method sent without parameters, as "a$wakeUp$$3", parses to one empty-string parameter.
     */
    private CallMethodObject parseCommand(String correlaitonId) {
        String[] p = correlaitonId.split("\\$");

        CallMethodObject cmo = new CallMethodObject();

        cmo.method = p[1];
        cmo.parameters = p[2].split("\\|");
        for (int i = 0; i < cmo.parameters.length; i++) {
            // TextUtils.join writes a null parameter as "null", so this turns it back into null;
            // any case of the text matches.
            if ("null".equalsIgnoreCase(cmo.parameters[i])) {
                cmo.parameters[i] = null;
            }
        }
        cmo.id = Integer.parseInt(p[3]);

        return cmo;
    }

    /**
     * Replaces each "{pin}" parameter, in any case, with the stored parental PIN, resends through
     * call(cmo), and clears the field so each refusal is replayed at most once.
     */
    public void replayLastFailedCommandFromResponse() {
        if (mLastFailedCommand != null) {
            for (int i = 0; i < mLastFailedCommand.parameters.length; i++) {
                if ("{pin}".equalsIgnoreCase(mLastFailedCommand.parameters[i])) {
                    mLastFailedCommand.parameters[i] = SL.get(mContext, AppSettingsService.class).getParentalPin();
                }
            }
            call(mLastFailedCommand);
            mLastFailedCommand = null;
        }
    }

    private void notifyPlayerInfoUpdateListeners() {
        mHandler.sendEmptyMessage(MESSAGE_NOTIFY_UPDATE_LISTENERS);
    }

    private void notifyAudioSubtitleTracksUpdateListeners() {
        mHandler.sendEmptyMessage(MESSAGE_NOTIFY_UPDATE_AUDIO_SUBTITLES_TRACKS_LISTENERS);
    }

    public void setPlayerInfoUpdateListener(IPlayerInfoUpdateListener listener) {
        mPlayerInfoUpdateListener = listener;
    }

    /**
     * Aborts OUT, then IN, then the connection on the background thread; it must be called before
     * stopRemote, since a runnable posted after the looper quits never runs.
     */
    @Override
    public void close() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mChannelOUT != null && mChannelOUT.isOpen()) {
                        mChannelOUT.abort();
                    }
                    if (mChannelIN != null && mChannelIN.isOpen()) {
                        mChannelIN.abort();
                    }
                    if (mConnection != null && mConnection.isOpen()) {
                        mConnection.abort();
                    }
                } catch (IOException e) {
                    DebugLog.e("Remote.close() - failed", e);
                }
            }
        });
    }

    /**
     * Quits the background looper after deregistering; commands posted after this are not run.
     */
    public void stopRemote() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SL.get(mContext, GlobalHandlerService.class).removeListener(R.id.message_parental_control_lock_changed, Remote.this);
                    mServiceLooper.quit();
                } catch (Exception e) {
                    DebugLog.e("Remote.stopRemote() - failed", e);
                }
            }
        });
    }

    private void call(final CallMethodObject cmo) {
        // The parameters read back from the correlation id are text; those sent as numbers go as
        // numbers again.
        Object[] params = Arrays.copyOf(cmo.parameters, cmo.parameters.length, Object[].class);
        // Example: npvrPlay(42, "1234", 0) parses back to texts "42", "1234", "0"; positions 0 and
        // 2 were Integers when sent, so params becomes 42, "1234", 0.
        for (int i = 0; cmo.sentParameters != null && i < Math.min(params.length, cmo.sentParameters.length); i++) {
            if (cmo.sentParameters[i] instanceof Integer) {
                params[i] = cmo.sentParameters[i];
            }
        }
        call(cmo.method, params);
    }

    /**
     * Errors are logged, not thrown. Every command except the poll, failed or not, moves the
     * pending poll to 800 ms later, so the change shows up soon.
     */
    private void call(final String method, final Object... params) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callInternall(method, params);
                } catch (Exception e) {
                    DebugLog.e("Remote.call(" + method + ") - failed", e);
                }
                if (!method.equals(METHOD_GET_PLAYER_INFO)) {
                    mServiceHandler.removeMessages(MESSAGE_PLAYER_UPDATE);
                    mServiceHandler.sendEmptyMessageDelayed(MESSAGE_PLAYER_UPDATE, UPDATE_AFTER_CALL_INTERVAL);
                }
            }
        });
    }

    /**
     * The id and stored parameters are set before the connection check, so they are used up even
     * when a failed reopen returns without publishing.
     */
    private void callInternall(String method, Object... params) throws IOException, JsonRpcException, TimeoutException {
        AMQP.BasicProperties.Builder b = new AMQP.BasicProperties.Builder();
        operationIdCounter++;
        if (!method.equals(METHOD_GET_PLAYER_INFO)) {
            mSentParameters.put(operationIdCounter, params);
        }
        // correlation id "a$method$params$id" is parsed back by parseCommand()
        b.correlationId("a" + CALL_SIGNATURE_PARTS_DELIMITER + method + CALL_SIGNATURE_PARTS_DELIMITER + TextUtils.join(CALL_SIGNATURE_PARAMS_DELIMITER, params) + CALL_SIGNATURE_PARTS_DELIMITER + operationIdCounter);

        b.contentType("application/json");
        b.replyTo(mRoutingKey);
        AMQP.BasicProperties props = b.build();

        ObjectMapper mapper = ServerApiService.getJSONMapper();
        ObjectNode node = mapper.createObjectNode();
        node.put("jsonrpc", "2.0");
        node.put("method", method);
        node.put("id", operationIdCounter);
        ArrayNode jsonParams = node.putArray("params");

        // Null parameters are left out, so later ones shift position: vodPlay(5, "p", null, 0)
        // sends [5, "p", 0]. Only Integers go as numbers; booleans and other values go as their
        // toString text.
        for (Object o : params) {
            if (o != null) {
                if (o instanceof Integer) {
                    jsonParams.add((Integer) o);
                } else {
                    jsonParams.add(o.toString());
                }
            }
        }


        StringWriter sw = new StringWriter();
        mapper.writeTree(mapper.getJsonFactory().createJsonGenerator(sw), node);

        // A dropped connection is reopened here first. If that fails, the error goes to the
        // listener and no publish or no-response check happens; with no messaging id, it skips the
        // reopen and publishes anyway.
        if (!mConnection.isOpen()) {
            try {
                if (mMessagingId != null) {
                    initRabbitMQ();
                }
            } catch (Exception e) {
                DebugLog.e("Remote.callInternall(" + method + "," + params + ") - reopen connection failed");
                if (mPlayerInfoUpdateListener != null) {
                    mPlayerInfoUpdateListener.onFatalConnectionError(e.getMessage(), e);
                }

                return;
            }
        }

        DebugLog.d("Remote.callInternall(" + method + ";" + TextUtils.join(",", params) + ") - basicPublish");
        DebugLog.d(sw.toString() + " ||| " + sw.toString().getBytes());

        mChannelOUT.basicPublish(exchangeNameOut, mRoutingKey, props, sw.toString().getBytes());

        // Each publish adds its own check; a single delivery afterwards removes all of them.
        mServiceHandler.sendEmptyMessageDelayed(MESSAGE_NO_RESPONSE_CHECKER, NO_RESPONSE_INTERVAL);
    }

    @Override
    public void updatePlayerInfo() {
        // Sends the poll without pulling the next poll forward; its reply is handled by the
        // player-state branch of handleDelivery.
        call(METHOD_GET_PLAYER_INFO);
    }

    @Override
    public void wakeUp() {
        call("wakeUp");
    }

    @Override
    public void standby() {
        call("standby");
    }

    @Override
    public void setVolume(int volumeLevel) {
        call("setVolume", volumeLevel);
    }

    @Override
    public void mute(boolean mute) {
        // The boolean is not an Integer, so callInternall sends it as the text "true" or "false".
        call("mute", mute);
    }

    @Override
    public void tvPlayLive(String channelCallSign) {
        call("tvPlayLive", channelCallSign);
    }

    @Override
    public void tvPlayLive(String channelCallSign, String pin) {
        call("tvPlayLive", channelCallSign, pin);
    }

    @Override
    public void tvChannelUp() {
        call("tvChannelUp");
    }

    @Override
    public void tvChannelUp(String pin) {
        call("tvChannelUp", pin);
    }

    @Override
    public void tvChannelDown() {
        call("tvChannelDown");
    }

    @Override
    public void tvChannelDown(String pin) {
        call("tvChannelDown", pin);
    }

    public void getAudioSubtitleTracksInternal() {
        // Its reply is recognised by method name in handleDelivery, which caches the list and
        // notifies listeners.
        call("getAudioSubtitleTracks");
    }

    @Override
    public void setSubtitleTrack(int trackIndex) {
        // The command is posted now and the track request 300 ms later, so the refreshed list
        // reflects the new track.
        call("setSubtitleTrack", trackIndex);
        mServiceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getAudioSubtitleTracksInternal();
            }
        }, 300);
    }

    @Override
    public void setAudioTrack(int trackIndex) {
        // Same sequence as setSubtitleTrack: the command first, then a track-list request 300 ms
        // later.
        call("setAudioTrack", trackIndex);
        mServiceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getAudioSubtitleTracksInternal();
            }
        }, 300);
    }

    @Override
    public void play() {
        call("play");
    }

    @Override
    public void pause() {
        call("pause");
    }

    @Override
    public void stop() {
        call("stop");
    }

    @Override
    public void seek(int timeS) {
        call("seek", timeS);
    }

    @Override
    public void npvrPlay(int npvrId, String pin, int timeS) {
        call("npvrPlay", npvrId, pin, timeS);
    }

    @Override
    public void opvrPlay(int opvrId, String pin, int timeS) {
        call("opvrPlay", opvrId, pin, timeS);
    }

    @Override
    public void vodPlay(int vodId, String vod_provider, String pin,
                        int timeS) {
        // A null pin is dropped from the JSON array but kept as "null" in the correlation id, so a
        // replay can restore it.
        call("vodPlay", vodId, vod_provider, pin, timeS);
    }

    @Override
    public void programPlay(int epgEventId, String pin, int timeS) {
        call("programPlay", epgEventId, pin, timeS);
    }

    @Override
    public void keyTV() {
        call("keyTV");
    }

    @Override
    public void switchToLive() {
        call("switchToLive");
    }

    @Override
    public void switchToLive(String pin) {
        call("switchToLive", pin);
    }

    @Override
    public void hideOSD() {
        // Sends the box method "showPlayer"; the box-side name differs from this method's name.
        call("showPlayer");
    }

    @Override
    public void unlock(String pin) {
        call("unlock", pin);
    }

    public void dialogAction(int param) {
        // Not part of RemoteAPI; the Integer parameter is sent as a JSON number.
        call("dialogAction", param);
    }
}
