/*
 * Picks an IPlayer implementation for a stream. A reflectively loaded SMPlayer class is tried
 * first, then ACPlayer, and only unencrypted streams fall back to the built-in ExoPlayerWrapper
 * (KitKat and up) or Player (Honeycomb and up). Whether each optional class is present is probed
 * with Class.forName and cached in nullable Boolean fields. isPlayerCapable caches the capability
 * set from the static getCapabilities method of the class chosen with the same
 * SMPlayer-then-ACPlayer precedence.
 */
package tv.dalbenia.android.player;

import android.content.Context;

import eu.inmite.android.fw.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.util.EnumSet;

import tv.dalbenia.android.api.model.StreamSource;
import tv.dalbenia.android.util.VersionUtil;

/**
 * Factory creates a new player
 *
 */
public class PlayerFactory {

	/**
	 * Represents an exception during player creation
	 *
	 */
	public static class NoCapablePlayerException extends Exception {

		public static enum Reason {
			/** Unsupported Android version. */
			ANDROID_VERSION, SM_VERSION, ENCRYPTION, UNKNOWN;
		}

		private static final long serialVersionUID = 4852109572095710295L;
		/**
		 * Tells callers why no player could be created, so they can react per cause.
		 */
		private final Reason reason;

		public NoCapablePlayerException(Reason reason) {
			this.reason = reason;
		}

		public Reason getReason() {
			return reason;
		}

	}

	/**
	 * Null until the first isPlayerCapable call; after a successful lookup it is not recomputed.
	 */
	private static EnumSet<IPlayer.Capability> sPlayerCapabilities = null;
	/**
	 * Null means not yet probed; otherwise the cached result of isSMPlayerAvailable, and likewise
	 * for the field below.
	 */
	private static Boolean sSMPlayerAvailable = null;
	private static Boolean sACPlayerAvailable = null;

	/**
	 * Exposes whether player has given capability enabled.
	 * 
	 * @param capability
	 * @return true if player with given capability can be obtained from
	 *         {@link #newPlayer(Context, String, String, String, StreamSource.Encryption)}
	 */
	public static boolean isPlayerCapable(IPlayer.Capability capability) {
		if (sPlayerCapabilities == null) {
			Class<?> playerClass = Player.class;
			boolean useKitkatCapabilities = VersionUtil.hasKitKat();
			try {
				// Later assignments override earlier ones: on KitKat with neither optional class
				// present, ExoPlayerWrapper's set is used, but SMPlayer's set wins even on KitKat.
				if (useKitkatCapabilities) {
					playerClass = ExoPlayerWrapper.class;
				}
				if (isSMPlayerAvailable()) {
					playerClass = Class.forName("com.motorola.SMPlayer");
				} else if (isACPlayerAvailable()) {
					playerClass = Class.forName("com.irdeto.ACPlayer");
				}
				// getMethod plus invoke(null) requires a public static no-argument getCapabilities
				// on the chosen class, as Player provides.
				sPlayerCapabilities = (EnumSet<IPlayer.Capability>) playerClass.getMethod("getCapabilities").invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sPlayerCapabilities.contains(capability);
	}

	/**
	 * Create a player for given stream source
	 * 
	 * @param context
	 * @param url
	 * @param dataPath
	 * @param port
	 * @param encryption
	 * @return created player
	 * @throws NoCapablePlayerException
	 *             if device doesn't support encrypted stream
	 */
	public static IPlayer newPlayer(Context context, String url, String dataPath, String port, StreamSource.Encryption encryption) throws NoCapablePlayerException {

		boolean smPlayerFound = false;
		boolean acPlayerFound = false;

		try {
			Class<?> playerClass = null;

			if (isSMPlayerAvailable()) {

				playerClass = Class.forName("com.motorola.SMPlayer");

				DebugLog.d("PlayerFactory", "SMPlayer");
				// The flag is set before construction, so a constructor that throws still counts
				// as found.
				smPlayerFound = true;
				// SMPlayer receives context, url and port; dataPath is not passed to any player.
				return (IPlayer) playerClass.getConstructor(Context.class, String.class, String.class).newInstance(context, url, port);

			} else if (isACPlayerAvailable()) {
				playerClass = Class.forName("com.irdeto.ACPlayer");

				DebugLog.d("PlayerFactory", "ACPlayer");
				acPlayerFound = true;
				return (IPlayer) playerClass.getConstructor(Context.class).newInstance(context);
			}

		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// Example: encrypted stream, SMPlayer present but its constructor throws
		// InvocationTargetException, so the flag is true and the result is UNKNOWN; with neither
		// class present it is ENCRYPTION. Unencrypted streams pass both checks and fall back.
		if (encryption != StreamSource.Encryption.NONE && !(smPlayerFound || acPlayerFound)) {
			throw new NoCapablePlayerException(NoCapablePlayerException.Reason.ENCRYPTION);
		} else if (encryption != StreamSource.Encryption.NONE) {
			throw new NoCapablePlayerException(NoCapablePlayerException.Reason.UNKNOWN);
		}

		// fall back to default player
		IPlayer player = null;
		// Below Honeycomb, with no optional player, creation fails with ANDROID_VERSION.
		if (VersionUtil.hasKitKat()) {
			DebugLog.d("PlayerFactory", "ExoPlayer");
			player = new ExoPlayerWrapper(context);
		} else if (VersionUtil.hasHoneycomb()) {
			DebugLog.d("PlayerFactory", "Player");
			player = new Player();
		} else {
			throw new NoCapablePlayerException(NoCapablePlayerException.Reason.ANDROID_VERSION);
		}
		return player;
	}

	private static boolean isSMPlayerAvailable() {
		if (sSMPlayerAvailable == null) {
			try {
				// Any exception here, including ClassNotFoundException, caches false, so later
				// calls skip the lookup.
				Class.forName("com.motorola.SMPlayer");
				sSMPlayerAvailable = true;
			} catch (Exception e) {
				sSMPlayerAvailable = false;
			}
		}
		return sSMPlayerAvailable;
	}

	private static boolean isACPlayerAvailable() {
		if (sACPlayerAvailable == null) {
			try {
				Class.forName("com.irdeto.ACPlayer");
				sACPlayerAvailable = true;
			} catch (Exception e) {
				sACPlayerAvailable = false;
			}
		}
		return sACPlayerAvailable;
	}

}
