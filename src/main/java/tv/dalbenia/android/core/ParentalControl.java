/*
 * Applies the parental lock to movie lists and to single entities, using the AppSettingsService
 * levels and the ChannelInfoService locked channels. Lists are changed in place, and entity checks
 * compare audience ordinals against the configured listing or playback level.
 */
package tv.dalbenia.android.core;

import android.content.Context;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;

public class ParentalControl {
	public static void filterEntitiesSimple(Context context, List<MovieEntity> entities) {
		AppSettingsService settings = SL.get(context, AppSettingsService.class);
		// Nothing changes when the list is null or the lock is off.
		if (entities != null && settings.isParentalLockLocked()) {
			ArrayList<String> lockedChannels = SL.get(context, ChannelInfoService.class).getLockedChannels();
			boolean hideAdult = settings.getParentalDontShowLocksHideEntirely();
			Iterator<MovieEntity> iter = entities.iterator();
			while (iter.hasNext()) {
				MovieEntity e = iter.next();
				// VOD items are judged by audience rating and other items only by channel: those
				// are removed when locks are to be hidden entirely and flagged otherwise.
				if (e.isVod() && checkEntity(context, e)) {
					iter.remove();
				} else if (lockedChannels.size() > 0 && lockedChannels.contains(e.channelKey)) {
					if (hideAdult) {
						iter.remove();
					} else {
						e.setFromLockedChannel(true);
					}
				}
			}
		}
	}

	/**
	 * Depends on the flags set by filterEntitiesSimple; with the lock on, the list must not be
	 * null.
	 */
	public static void removeEntitiesFromLockedChannels(Context context, List<MovieEntity> entities) {
		AppSettingsService settings = SL.get(context, AppSettingsService.class);
		if (settings.isParentalLockLocked()) {
			Iterator<MovieEntity> iter = entities.iterator();
			while (iter.hasNext()) {
				MovieEntity e = iter.next();
				if (e.isFromLockedChannel()) {
					iter.remove();
				}
			}
		}
	}

	public static boolean checkEntityForPlay(Context context, MovieEntity movieEntity) {
		return checkEntity(context, movieEntity, true);
	}

	public static boolean checkEntity(Context context, MovieEntity movieEntity) {
		return checkEntity(context, movieEntity, false);
	}

	/**
	 * Returns true when the entity is too restricted: an audience at ordinal 3 against a level at
	 * ordinal 2 is blocked, while an equal one passes. No audience or no configured level allows
	 * it, and an audience string that is not an AudienceEnum name blocks it.
	 */
	private static boolean checkEntity(Context context, MovieEntity movieEntity, boolean play) {
		if (movieEntity.audience != null) {
			AudienceEnum audienceLevel = null;
			AppSettingsService settings = SL.get(context, AppSettingsService.class);
			if (play) {
				audienceLevel = settings.getParentalPlaybackAudienceEnum();
			} else {
				audienceLevel = settings.getParentalListingAudienceEnum();
			}
			if (audienceLevel == null) {
				return false;
			}
			try {
				AudienceEnum audience = AudienceEnum.valueOf(movieEntity.audience);
				return audience.ordinal() > audienceLevel.ordinal();
			} catch (IllegalArgumentException e) {
				DebugLog.wtf("ParentalControl.checkEntity() - found non existing audience level: " + movieEntity.audience);
				return true;
			}
		}
		return false;
	}
}
