/*
 * Keeps one writable SQLite database of channels, channel-category links, EPG program rows,
 * bookmarks, reminders and recordings, and offers typed reads and writes over it. Writers upsert,
 * renumber or truncate rows and then notify URIs from Contract, so cursors registered with
 * setNotificationUri on the same URIs get change notifications. Readers either hand back raw
 * cursors, which the caller must close, or map rows into Channel and MovieEntity objects and turn
 * the stored second timestamps into milliseconds. EPG rows for one channel and day can be padded
 * with generated filler cells so a grid row covers a fixed time window. Many methods first check
 * isClosed and then return null or false, or do nothing, and multi-row writes run inside the
 * non-nesting beginTransaction, commit and endTransaction helpers.
 */
package tv.dalbenia.android.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.utils.IO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.Pair;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.core.DbOpenHelper;
import tv.dalbenia.android.model.BookmarksColumns;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelCategoryColumns;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.model.ProgramColumns;
import tv.dalbenia.android.model.RecordingsColumns;
import tv.dalbenia.android.model.RemindersColumns;

/**
 * Each instance opens the database in its constructor and keeps that one connection for its
 * lifetime. After close() or delete(), methods guarded by isClosed() stop touching the database,
 * but unguarded writers such as truncateProgram still call mDB directly.
 */
@SuppressWarnings("deprecation")
public class DbService implements IService {

    public static final String TABLE_CHANNEL = "channel";
    public static final String TABLE_CHANNEL_CATEGORY = "channel_category";
    public static final String TABLE_PROGRAM = "program";
    public static final String TABLE_BOOKMARKS = "bookmarks";
    public static final String TABLE_REMINDERS = "reminders";
    public static final String TABLE_RECORDINGS = "recordings";
    /**
     * Static, so every constructor overwrites it with its own package-derived name; delete() reads
     * it to find the file to remove.
     */
    public static String DBName=null;
    public static final String ID = "_id";
    /**
     * 2 * 3,600,000 = 7,200,000 ms: the length of each generated filler or trailer cell.
     */
    public static final int EMPTY_ITEM_PERIOD = 60 * 60 * 1000 * 2;
    public static final int ONE_HOUR = 60 * 60 * 1000;
    /**
     * 33 * 3,600,000 - 1 = 118,799,999 ms: the length of the grid window that filler and trailer
     * cells are generated up to, counted from the row's startTime.
     */
    public static final int ONE_EPG_DAY = 33 * ONE_HOUR - 1;

    /**
     * Used for content resolver change notifications, for string resources in generated cells, and
     * for deleting the database file.
     */
    private final Context mContext;
    /**
     * The single connection shared by every method; it stays final, so after close() the object
     * cannot reopen it.
     */
    private final SQLiteDatabase mDB;

    public DbService(Context context) {
        mContext = context;
        // The file name is the package name plus ".db", and it is stored in the static DBName for
        // delete().
        DBName = context.getPackageName() + ".db";
        DbOpenHelper openHelper = new DbOpenHelper(context,DBName);
        // Opening here means construction does disk I/O, and any schema creation or upgrade in
        // DbOpenHelper runs at this point.
        mDB = openHelper.getWritableDatabase();
        // Sets the locale that SQLite's LOCALIZED collation uses on this connection.
        mDB.setLocale(new Locale("cz_CZ"));
    }

    /**
     * Upserts one channel row keyed by channelKey: try an update first, then insert only when no
     * row matched.
     */
    public void updateOrAddChannelItem(String channelKey, ContentValues cv) {

        // Writes the key into the caller's ContentValues, so the updated or inserted row always
        // carries the same key the WHERE clause matched on; callers see the extra entry
        // afterwards.
        cv.put(ChannelColumns.channelKey.toString(), channelKey);

        try {
            // updating row
            int result = mDB.update(TABLE_CHANNEL, cv, ChannelColumns.channelKey + " = ?",
                    new String[] { channelKey });

            // if no row, insert new
            if (result == 0) {
                // insertOrThrow turns a constraint failure into an SQLException, which lands in
                // the catch below instead of coming back as a -1 id.
                mDB.insertOrThrow(TABLE_CHANNEL, ID, cv);            
            }                  
        } catch (SQLException e) {
            // Failures are only logged with the offending values; the caller gets no signal, and
            // the row stays as it was.
            DebugLog.e("DbHelper: Update/Insert channel failed: " + e.getMessage() + ", data: " + cv.toString());
        }
    }

    /**
     * Same key-matched update as updateOrAddChannelItem but without the insert, so a channel
     * missing from the table is silently left out.
     */
    public void updateChannelItem(String channelKey, ContentValues cv) {
        cv.put(ChannelColumns.channelKey.toString(), channelKey);

        try {
            mDB.update(TABLE_CHANNEL, cv, ChannelColumns.channelKey + " = ?", new String[] { channelKey });
        } catch (SQLException e) {
            DebugLog.e("DbHelper: Update channel failed: " + e.getMessage() + ", data: " + cv.toString());
        }
    }

    /**
     * Adds one channel-to-category link row; it does no existence check, so calling it twice with
     * the same pair tries a second insert, and whether that fails depends on the table's
     * constraints.
     */
    public void insertChannelCategories(String channnelKey, int categoryId) {
        ContentValues cv = new ContentValues();

        cv.put(ChannelCategoryColumns.channelKey.toString(), channnelKey);
        cv.put(ChannelCategoryColumns.categoryId.toString(), categoryId);

        try {
            mDB.insertOrThrow(TABLE_CHANNEL_CATEGORY, ID, cv);
        } catch (SQLException e) {
            // Insert failures are logged and swallowed, as in the channel writers.
            DebugLog.e("DbHelper: Update channel failed: " + e.getMessage() + ", data: " + cv.toString());
        }
    }

    /**
     * Reading stops early if the thread is interrupted, so the caller may get a partial list.
     * getCategoryChannels returns null when the database is closed, which this method does not
     * check. The cursor is closed before returning.
     */
    public ChannelList getCategoryChannelList(final int categoryId) {
        ChannelList channelList = new ChannelList("predefined::");
        Cursor c = getCategoryChannels(categoryId);

        try {
            // Looked up once before the loop, because the column position is the same for every
            // row.
            final int channelKeyIndex = c.getColumnIndex(ChannelColumns.channelKey.toString());

            while (c.moveToNext()) {
                // read cancel.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                final String channelKey = c.getString(channelKeyIndex);
                // Keys are appended in cursor order; getCategoryChannels has no ORDER BY, so the
                // order is whatever SQLite returns.
                channelList.addToEnd(channelKey);
            }
        } finally {
            IO.close(c);
        }

        return channelList;
    }

    /**
     * Returns channel keys linked to a category, or null when the database is closed; the caller
     * owns the cursor.
     */
    public Cursor getCategoryChannels(int categoryId) {
        // categoryId is an int, so concatenating it can only add digits to the statement.
        String query = "SELECT " + ChannelCategoryColumns.channelKey + " FROM " + TABLE_CHANNEL_CATEGORY + " WHERE "
                + ChannelCategoryColumns.categoryId + " = " + categoryId;
        Cursor c = null;
        if (!isClosed()) {
            c = mDB.rawQuery(query, null);
            // Registers on the channel URI, so a notifyChange on that URI from truncateChannels or
            // updateChannelNumbers reaches observers of this cursor.
            c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannels(mContext));
        }
        return c;
    }

    /**
     * Writes one channel number by key; updateChannelNumbers calls it once per pair inside its
     * transaction.
     */
    private void updateChannelNumber(final String channelKey, final int channelNumber) {
        ContentValues cv = new ContentValues();

        // These values are not passed to the statement below; they only feed the failure log.
        cv.put(ChannelColumns.channelKey.toString(), channelKey);
        cv.put(ChannelColumns.channelNumber.toString(), channelNumber);

        try {
            // Both values are bound as strings, the number as its decimal text, e.g. 12 becomes
            // "12".
            mDB.execSQL("UPDATE " + TABLE_CHANNEL + " SET " + ChannelColumns.channelNumber + " =?" + " WHERE "
                    + ChannelColumns.channelKey + " = ?", new String[] { channelNumber + "", channelKey + "" });
        } catch (SQLException e) {
            DebugLog.e("DbHelper: Update channel number failed: " + e.getMessage() + ", data: " + cv.toString());
        }
    }

    /**
     * Applies the numbers from the "all::TV" list to the channel table in one transaction; a null
     * argument or no such list changes nothing.
     */
    public void updateChannelNumbers(ChannelListsNumbers channelListsNumbers) {
        if (channelListsNumbers != null) {
            ChannelList tvChannel = channelListsNumbers.getByKey("all::TV");
            if (tvChannel != null) {
                try {
                    // If a transaction is already open, beginTransaction does nothing and the
                    // commit and endTransaction below act on that outer transaction, ending it
                    // early.
                    beginTransaction();
                    for (Pair pair : tvChannel) {
                        // Each pair holds the channel key and its number; failures inside
                        // updateChannelNumber are logged, so the loop keeps going and the
                        // transaction still commits.
                        updateChannelNumber(pair.getKey(), pair.getValue());
                    }
                    // Notifies before the commit, so an observer that re-queries at once can still
                    // be served by the same connection inside the open transaction.
                    mContext.getContentResolver().notifyChange(Contract.getUriChannels(mContext), null);
                    commit();
                } finally {
                    // Running in finally ends the transaction even when a pair throws; without
                    // commit() having run, Android rolls the writes back.
                    endTransaction();
                }
            }
        }
    }

    /**
     * Interrupting the thread returns the numbers read so far. The cursor is closed before returning.
     */
    public ChannelList getAllChannelNumbers() {
        ChannelList channelList = new ChannelList("all::");

        // getChannels orders by channel number, so the pairs come out in ascending number order.
        Cursor c = getChannels();

        try {
            final int channelKeyIndex = c.getColumnIndex(ChannelColumns.channelKey.toString());
            final int channelNumberIndex = c.getColumnIndex(ChannelColumns.channelNumber.toString());

            while (c.moveToNext()) {
                // read cancel.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                final String channelKey = c.getString(channelKeyIndex);
                // getInt returns a primitive that is boxed here; the Pair takes the key and this
                // number.
                final Integer channelNumber = c.getInt(channelNumberIndex);

                channelList.add(new Pair(channelKey, channelNumber));
            }
        } finally {
            IO.close(c);
        }

        return channelList;
    }

    /**
     * Every channel row, purchased or not, ordered by channel number; null when the database is
     * closed, and the caller closes the cursor.
     */
    public Cursor getChannels() {
        String query = "SELECT *" + " FROM " + TABLE_CHANNEL + " ORDER BY " + ChannelColumns.channelNumber + " ASC";
        Cursor c = null;
        if (!isClosed()) {
            c = mDB.rawQuery(query, null);
            c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannels(mContext));
        }
        return c;
    }

    /**
     * Builds key-to-Channel entries for purchased channels in the default purchased order (channel
     * number, then weight, then key), or returns null when the database is closed.
     */
    public Map<String, Channel> getPurchasedChannelsMap() {
        // A LinkedHashMap keeps the cursor order, so iterating the map visits channels in display
        // order.
        Map<String, Channel> rv = new LinkedHashMap<String, Channel>();

        if (isClosed()) {
            rv = null;
        } else {
            Cursor c = getPurchasedChannels(null, null); 
            try {
                if (c.getCount() > 0) {
                    final int key = c.getColumnIndex(ChannelColumns.channelKey.toString());
                    final int id = c.getColumnIndex(ChannelColumns.channelId.toString());
                    final int name = c.getColumnIndex(ChannelColumns.channelName.toString());
                    final int logo = c.getColumnIndex(ChannelColumns.logo.toString());
                    final int parentalControl = c.getColumnIndex(ChannelColumns.parentalControl.toString());
                    final int timeShiftEnabled = c.getColumnIndex(ChannelColumns.timeShiftEnabled.toString());
                    final int startOverTvEnabled = c.getColumnIndex(ChannelColumns.startOverTvEnabled.toString());
                    final int pauseTvEnabled = c.getColumnIndex(ChannelColumns.pauseTvEnabled.toString());
                    final int liveTvPlayable = c.getColumnIndex(ChannelColumns.liveTvPlayable.toString());
                    final int recordTvPlayable = c.getColumnIndex(ChannelColumns.recordTvPlayable.toString());
                    final int stbTimeShiftEnabled = c.getColumnIndex(ChannelColumns.stbTimeShiftEnabled.toString());
                    final int stbLiveTvPlayable = c.getColumnIndex(ChannelColumns.stbLiveTvPlayable.toString());
                    final int trailerChannel = c.getColumnIndex(ChannelColumns.trailer.toString());
                    final int npvrEnabled = c.getColumnIndex(ChannelColumns.npvrEnabled.toString());
                    final int npvrForStartedProgram = c.getColumnIndex(ChannelColumns.npvrForStartedProgram.toString());
                    final int npvrForEndedProgram = c.getColumnIndex(ChannelColumns.npvrForEndedProgram.toString());
                    final int epgStartOverlap = c.getColumnIndex(ChannelColumns.epgStartOverlap.toString());
                    final int epgEndOverlap = c.getColumnIndex(ChannelColumns.epgEndOverlap.toString());
                    final int storedMediaDuration = c.getColumnIndex(ChannelColumns.storedMediaDuration.toString());
                    final int liveTvSource = c.getColumnIndex(ChannelColumns.liveTvSource.toString());
                    final int dvb = c.getColumnIndex(ChannelColumns.dvb.toString());
                    // Zero-based index in cursor order, copied into Channel.position; e.g. the
                    // third row gets 2.
                    int position = 0;
                    while (c.moveToNext()) {
                        Channel item = new Channel();
                        item.channelKey = c.getString(key);
                        item.channelId = c.getInt(id);
                        item.name = c.getString(name);
                        item.logoURL = c.getString(logo);
                        // Flag columns hold integers; only exactly 1 becomes true, and 0, NULL or
                        // any other value becomes false.
                        item.parentalControl = c.getInt(parentalControl) == 1;
                        item.timeShiftEnabled = c.getInt(timeShiftEnabled) == 1;
                        item.startOverTvEnabled = c.getInt(startOverTvEnabled) == 1;
                        item.pauseTvEnabled = c.getInt(pauseTvEnabled) == 1;
                        item.liveTvPlayable = c.getInt(liveTvPlayable) == 1;
                        item.recordTvPlayable = c.getInt(recordTvPlayable) == 1;
                        item.stbTimeShiftEnabled = c.getInt(stbTimeShiftEnabled) == 1;
                        item.stbLiveTvPlayable = c.getInt(stbLiveTvPlayable) == 1;
                        item.trailerChannel = c.getInt(trailerChannel) == 1;
                        item.npvrEnabled = c.getInt(npvrEnabled) == 1;
                        item.npvrForStartedProgram = c.getInt(npvrForStartedProgram) == 1;
                        item.npvrForEndedProgram = c.getInt(npvrForEndedProgram) == 1;
                        item.epgStartOverlap = c.getInt(epgStartOverlap);
                        item.epgEndOverlap = c.getInt(epgEndOverlap);
                        item.storedMediaDuration = c.getInt(storedMediaDuration);
                        item.position = position;
                        item.liveTvSource = c.getString(liveTvSource);
                        item.dvb = c.getInt(dvb) == 1;
                        // The counter advances for every row, so positions match row order even
                        // when a key repeats.
                        position++;
                        // A repeated key replaces the earlier Channel but keeps its first slot in
                        // the LinkedHashMap order, while the new value carries the later position.
                        rv.put(c.getString(key), item);
                    }
                }
            } finally {
                IO.close(c);
            }
        }
        return rv;

    }

    /**
     * Returns purchased channel keys in display order, optionally without parental-locked or DVB
     * channels; null when the database is closed, an empty list when nothing matches.
     */
    public ArrayList<String> getAllChannelsList(boolean withoutLocked, final boolean ignoreDVBChannels) {
        ArrayList<String> rv = new ArrayList<String>();
        String query = "SELECT *" + " FROM " + TABLE_CHANNEL;
        if (withoutLocked) {
            // The purchased filter is in both branches, so the DVB clause below can always start
            // with AND.
            query = query + " WHERE " + ChannelColumns.parentalControl + "=0 AND " + ChannelColumns.purchased + " = 1";
        } else {
            query = query + " WHERE " + ChannelColumns.purchased + " = 1";
        }
        if (ignoreDVBChannels) {
            // With both flags set the clause reads parentalControl=0 AND purchased = 1 AND dvb =
            // 0.
            query = query + " AND " +  ChannelColumns.dvb + " = 0";
        }
        // Same three-level ordering as getPurchasedChannels' default, so positions in this list
        // line up with getPurchasedChannelsMap.
        query = query + " ORDER BY " + ChannelColumns.channelNumber + " ASC" + ", " + ChannelColumns.weight + " ASC"
                + ", " + ChannelColumns.channelKey + " ASC";
        if (isClosed()) {
            rv = null;
        } else {
            Cursor c = mDB.rawQuery(query, null);
            c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannelsPurchased(mContext));
            try {
                if (c.getCount() > 0) {
                    final int key = c.getColumnIndex(ChannelColumns.channelKey.toString());
                    while (c.moveToNext()) {
                        rv.add(c.getString(key));
                    }
                }
            } finally {
                IO.close(c);
            }
        }
        return rv;
    }

    public ArrayList<String> getLockedChannels() {
        ArrayList<String> rv = new ArrayList<String>();
        // Selects locked channels whether or not they are purchased.
        String query = "SELECT *" + " FROM " + TABLE_CHANNEL + " WHERE " + ChannelColumns.parentalControl + "= 1";
        if (isClosed()) {
            rv = null;
        } else {
            Cursor c = mDB.rawQuery(query, null);
            // Observes the purchased-channels URI, which changeChannelOrder notifies.
            c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannelsPurchased(mContext));
            try {
                if (c.getCount() > 0) {
                    final int key = c.getColumnIndex(ChannelColumns.channelKey.toString());
                    while (c.moveToNext()) {
                        rv.add(c.getString(key));
                    }
                }
            } finally {
                IO.close(c);
            }
        }
        return rv;
    }

    public Cursor getPurchasedChannels(String selection, String[] selectionArgs) {
        return getPurchasedChannels(selection, selectionArgs, null);
    }

    public Cursor getPurchasedChannels() {
        return getPurchasedChannels(null, null);
    }
    
    /**
     * selection is appended verbatim after AND and its ? placeholders are filled from
     * selectionArgs; sortOrder, if given, replaces the default ordering entirely. E.g. selection
     * "dvb = ?" with {"1"} and no sortOrder yields WHERE purchased = 1 AND dvb = ? ORDER BY
     * channel number, weight and key, all ascending.
     */
    public Cursor getPurchasedChannels(String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        try {
            String query = "SELECT *" + " FROM " + TABLE_CHANNEL + " WHERE " + ChannelColumns.purchased + " = 1"
                    + (TextUtils.isEmpty(selection) ? "" : " AND " + selection);
            query += (TextUtils.isEmpty(sortOrder)) ? (" ORDER BY " + ChannelColumns.channelNumber + " ASC" + ", "
                    + ChannelColumns.weight + " ASC" + ", " + ChannelColumns.channelKey + " ASC")
                    : (" ORDER BY " + sortOrder);
            // Null is returned both for a closed database and, through the catch, for an
            // SQLException while the query is prepared.
            if (isClosed()) {
                c = null;
            } else {
                // The caller owns this cursor and must close it.
                c = mDB.rawQuery(query, selectionArgs);
                c.setNotificationUri(mContext.getContentResolver(), Contract.getUriChannelsPurchased(mContext));
            }
        } catch (SQLException e) {
            // return null
            c = null;
        }
        return c;
    }

    /**
     * Renumbers purchased channels 1..n in display order when their numbers do not already run
     * from 1 to the row count.
     */
    public void reindexChannelNumber() {
        long start = SystemClock.elapsedRealtime();

        // The loop reads by position, so _id must stay column 0 and the channel number column 1.
        String query = "SELECT " + ChannelColumns._id + "," + ChannelColumns.channelNumber + " FROM " + TABLE_CHANNEL
                + " WHERE " + ChannelColumns.purchased + " = 1" + " ORDER BY " + ChannelColumns.channelNumber + " ASC"
                + ", " + ChannelColumns.weight + " ASC" + ", " + ChannelColumns.channelKey + " ASC";

        if (!isClosed()) {
            Cursor c = null;
            try {
                c = mDB.rawQuery(query, null);

                if (c.getCount() > 0) {

                    c.moveToFirst();
                    // Ordering is by channel number first, so the first row holds the lowest
                    // number and the last row the highest.
                    int channelNumber = c.getInt(1);

                    c.moveToLast();

                    final int lastOne = c.getInt(1);

                    // Rewrites only when the lowest number is not 1 or the highest does not equal
                    // the count; e.g. three rows numbered 1, 5 and 7 give last 7 not equal to 3,
                    // so they become 1, 2 and 3.
                    if (channelNumber != 1 || lastOne != c.getCount()) {
                        // Moves back before the first row so the following moveToNext starts at
                        // row 0.
                        c.moveToPosition(-1);
                        int newNumber = 1;
                        while (c.moveToNext()) {
                            int id = c.getInt(0);

                            mDB.execSQL("UPDATE " + TABLE_CHANNEL + " SET " + ChannelColumns.channelNumber + " =?"
                                    + " WHERE " + ChannelColumns._id + " = ?", new String[] { newNumber + "", id + "" });
                            newNumber++;
                        }
                        DebugLog.v("DbService.reindexChannelNumber() - reindexing time: "
                                + (SystemClock.elapsedRealtime() - start) + "ms");
                    }
                }
            } finally {
                IO.close(c);
            }
        }
    }

    /**
     * Moves one channel from zero-based position from to position to by shifting the numbers in
     * between, assuming channel numbers are the 1-based positions (see reindexChannelNumber);
     * itemId is the row's _id.
     */
    public void changeChannelOrder(final int itemId, int from, int to) {
        // Converts both positions to 1-based channel numbers.
        from++;
        to++;

        // Moving up (to < from) shifts the numbers from to through from-1 down the list by +1 and
        // gives the item the number to. E.g. from 4, to 1 gives 5 and 2: rows 2..4 become 3..5,
        // and the item becomes 2.
        int increment = 1;
        int field_start = to;
        int field_end = from - 1;
        int field_value = field_start;

        // Moving down shifts the numbers from+1 through to by -1 and gives the item the number to.
        // E.g. from 1, to 4 gives 2 and 5: rows 3..5 become 2..4, and the item becomes 5. With
        // from equal to to, the range is empty and only the item is set.
        if (from < to) {
            increment = -1;
            field_start = from + 1;
            field_end = to;
            field_value = field_end;
        }

        // The moved item's own number is outside the shifted range, so only the second statement
        // changes it; the range update applies to every channel row, purchased or not.
        mDB.execSQL("UPDATE " + TABLE_CHANNEL + " SET " + ChannelColumns.channelNumber + " = "
                + ChannelColumns.channelNumber + " + ?" + " WHERE " + ChannelColumns.channelNumber + " >= ? AND "
                + ChannelColumns.channelNumber + " <= ?", new String[] { increment + "", field_start + "",
                field_end + "" });

        // Runs after the shift, so it is the only statement that leaves the item at its target
        // number.
        mDB.execSQL("UPDATE " + TABLE_CHANNEL + " SET " + ChannelColumns.channelNumber + " = ?" + " WHERE " + ID
                + " = ?", new String[] { field_value + "", itemId + "" });
        // The two updates are not wrapped in a transaction; observers are told only once both have
        // run.
        mContext.getContentResolver().notifyChange(Contract.getUriChannelsPurchased(mContext), null);

    }

    public void addNewProgramItem(ContentValues cv) {
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing; that result
        // is dropped, and no URI is notified.
        mDB.insert(TABLE_PROGRAM, ID, cv);
    }

    public void truncateChannels() {
        // Clears every channel and notifies the channel URI so registered cursors are told of the
        // change.
        mDB.execSQL("DELETE FROM " + TABLE_CHANNEL);
        mContext.getContentResolver().notifyChange(Contract.getUriChannels(mContext), null);
    }

    public void truncateChannelCategories() {
        // Clears every category link without a notification.
        mDB.execSQL("DELETE FROM " + TABLE_CHANNEL_CATEGORY);
    }

    public void truncateProgram() {
        // Removes all program rows and notifies the program URI.
        mDB.execSQL("DELETE FROM " + TABLE_PROGRAM);
        mContext.getContentResolver().notifyChange(Contract.getUriProgram(mContext), null);
    }

    /**
     * Deletes one channel's programs for the date's day; it sends no notification.
     */
    public void truncateProgram(Time date, String channelKey) {
        String where = getWhereForDesiredDayShow(date);
        // where starts with a space, which is why " WHERE" can be glued to it directly.
        mDB.execSQL("DELETE FROM " + TABLE_PROGRAM + " WHERE" + where + " AND " + ProgramColumns.channelKey + "=? ",
                new String[] { channelKey });
    }

    /**
     * All program rows by ascending start second, with no isClosed guard; the caller closes the
     * cursor.
     */
    public Cursor getAllPrograms() {

        String query = "SELECT * FROM " + TABLE_PROGRAM + " ORDER BY " + ProgramColumns.startTimestamp + " ASC";
        return mDB.rawQuery(query, null);

    }
    
    public boolean isProgramForDay(Time date, String channelKey) {

        boolean result = false;


        // Checks the day after the given date, not the date itself. Time.format does not roll a
        // monthDay past the month's length over, so the date is normalized first.
        Time time = new Time(date);
        time.monthDay += 1;
        time.normalize(true);
        String where = getWhereForDesiredDayShow(time);

        // LIMIT 1 is enough because only whether any row exists matters.
        String query = "SELECT " + ProgramColumns._id + " FROM " + TABLE_PROGRAM + " WHERE" + where + " AND " + ProgramColumns.channelKey + "=? " + "LIMIT 1";

        if (!isClosed()) {
            Cursor c = null;
            try {
                c = mDB.rawQuery(query, new String [] {channelKey});
                result = c.getCount() > 0;
            } finally {
                IO.close(c);
            }
        }
        return result;
    }

    /**
     * Unlike the channel overload, checks the given date itself, over all channels.
     */
    public boolean isProgramForDay(Time date) {

        boolean result = false;

        String where = getWhereForDesiredDayShow(date);

        // " WHERE" plus the leading space in where gives a valid clause.
        String query = "SELECT " + ProgramColumns._id + " FROM " + TABLE_PROGRAM + " WHERE" + where + " LIMIT 1";

        if (!isClosed()) {
            Cursor c = null;
            try {
                c = mDB.rawQuery(query, null);
                result = c.getCount() > 0;
            } finally {
                IO.close(c);
            }
        }
        return result;
    }
    
    /**
     * format3339(true) yields the date-only form that matches the %Y-%m-%d stored day; startTime
     * is passed only for hidden rows, so this overload never adds leading or trailing filler and
     * never builds a trailer row for visible rows.
     */
    public ArrayList<MovieEntity> getProgramsListForChannel(final Time date, String channelKey, final boolean hidden, final boolean withDescription, boolean emptyEnabled) {
        return getProgramsListForChannel(date.format3339(true), channelKey, hidden, withDescription, emptyEnabled, hidden ? date : null);
    }

    /**
     * Builds one grid row of MovieEntity cells for a channel and day. Hidden rows become locked
     * filler for the whole window; trailer channels with a startTime get fixed trailer blocks;
     * otherwise program rows are mapped, with gaps optionally filled by empty cells.
     */
    public ArrayList<MovieEntity> getProgramsListForChannel(final String date, String channelKey, final boolean hidden, final boolean withDescription, boolean emptyEnabled,
            final Time startTime) {
        MovieEntity me;
        ArrayList<MovieEntity> listMe;
        MovieEntity prevMe = null;
        // startTime must be non-null here, since the window is taken from it.
        if (hidden) {
        	// Passing locked=true makes every cell after the first carry ID_LOCKED_CHANNEL and the
        	// locked-channel title; no database read happens.
        	listMe = getEmptyCells(startTime.toMillis(true), startTime.toMillis(true) + ONE_EPG_DAY, channelKey, false,
                    true);

        } else {
            // Null when the database is closed, in which case the list stays empty.
            final Cursor c = getProgramsForDay(date, channelKey, withDescription);
            listMe = new ArrayList<MovieEntity>();
            try {
                if (c != null && c.getCount() > 0) {
                    final int epgIdIndex = c.getColumnIndex(ProgramColumns.epgId.toString());
                    final int nameIndex = c.getColumnIndex(ProgramColumns.name.toString());
                    final int startIndex = c.getColumnIndex(ProgramColumns.startTimestamp.toString());
                    final int endIndex = c.getColumnIndex(ProgramColumns.endTimestamp.toString());
                    final int channelIndex = c.getColumnIndex(ProgramColumns.channelKey.toString());
                    final int pvrId = c.getColumnIndex(RecordingsColumns.r_pvrId.toString());
                    final int recordingState = c.getColumnIndex(RecordingsColumns.r_recordingState.toString());
                    final int timeShiftEnabled = c.getColumnIndex(ProgramColumns.timeShiftEnabled.toString());
                    final int nPvrEnabled = c.getColumnIndex(ProgramColumns.npvrEnabled.toString());
                    c.getColumnIndex(ProgramColumns.recorded.toString());
                    final int shortDescriptionIndex = c.getColumnIndex(ProgramColumns.shortDescription.toString());
                    final int bookmarkIdIndex = c.getColumnIndex(BookmarksColumns.bookmarkId.toString());
                    final int reminderIdIndex = c.getColumnIndex(RemindersColumns.reminderId.toString());
                    // The channel's flags come from ChannelInfoService rather than this database;
                    // an unknown channel counts as not a trailer channel.
                    ChannelInfoService channelInfoService = SL.get(mContext, ChannelInfoService.class);
                    
                    Channel channel = channelInfoService.getChannel(channelKey);
                    final boolean isTrailerChannel = channel == null ? false : channel.trailerChannel;
                    // For a trailer channel the program rows are ignored and the window is filled
                    // with trailer blocks instead; prevMe stays null, so no trailing filler is
                    // added.
                    if (isTrailerChannel && startTime != null) {
                    	listMe.addAll(getTrailerRow(channelKey, startTime));
                    } else {
                    
                    while (c.moveToNext()) {
                        me = new MovieEntity();
                        me.epgId = c.getInt(epgIdIndex);
                        me.title = c.getString(nameIndex);
                        // Stored timestamps are seconds; multiplying by 1000L in long avoids int
                        // overflow, e.g. 1,000,000,000 s becomes 1,000,000,000,000 ms.
                        me.startTimestamp = c.getLong(startIndex) * 1000L;
                        me.endTimestamp = c.getLong(endIndex) * 1000L;
                        me.channelKey = c.getString(channelIndex);
                        // LEFT JOIN columns are NULL for programs without a recording, bookmark or
                        // reminder; the > 0 checks below treat that as absent.
                        me.pvrProgramId = c.getInt(pvrId);
                        me.timeShiftEnabled = c.getInt(timeShiftEnabled) == 1;
                        me.npvrEnabled = c.getInt(nPvrEnabled) == 1;
                        me.recordingState = c.getString(recordingState);
                        me.type = MovieEntity.TYPE_EPG;
                        final boolean hasBookmark = c.getInt(bookmarkIdIndex) > 0;
                        if (hasBookmark) {
                            me.hasBookmark = true;
                        }
                        final boolean hasReminder = c.getInt(reminderIdIndex) > 0;
                        if (hasReminder) {
                            me.hasReminder = true;
                        }
                        // Rows with epgId -3 or -4 are added straight away and turn off gap
                        // filling for the rest of the loop; they fail the epgId > 0 test below, so
                        // they are not added twice and never become prevMe.
                        if (-3 == me.epgId || -4 == me.epgId) {
                            listMe.add(me);
                            emptyEnabled = false;
                        }
    
                        // The description is set after the -3/-4 add, which still affects that
                        // entity because the list holds the same object.
                        if (withDescription) {
                            me.shortDescription = c.getString(shortDescriptionIndex);
                        } else {
                            me.shortDescription = "";
                        }
                        if (emptyEnabled) {
                            if (prevMe != null) {
                                // Between two real programs only a gap longer than one hour gets
                                // filler, because smallerThanHour is false.
                                listMe.addAll(getEmptyCells(prevMe.endTimestamp, me.startTimestamp, me.channelKey,
                                        false, false));

                            } else {
                            	// Before the first real program, filler is added from the window
                            	// start only when the program starts more than an hour after it;
                            	// with smallerThanHour true, the whole gap is then covered.
                            	if (startTime != null && (me.startTimestamp - startTime.toMillis(true)) > ONE_HOUR) {
                            		listMe.addAll(getEmptyCells(startTime.toMillis(true), me.startTimestamp, me.channelKey,
                                    		true, false));
                            	}
                            }

                        }
                        // Only positive epgIds are real programs; these are added and become the
                        // reference for the next gap.
                        if (me.epgId > 0) {
                            listMe.add(me);
                            prevMe = me;
                        }
                    }
                    }
                }

                // Pads after the last real program up to the window end, whether or not gap
                // filling was enabled, but only for rows that were given a startTime.
                if (startTime != null && prevMe != null && prevMe.endTimestamp < startTime.toMillis(true) + ONE_EPG_DAY) {
                    listMe.addAll(getEmptyCells(prevMe.endTimestamp, startTime.toMillis(true) + ONE_EPG_DAY,
                            prevMe.channelKey, true, false));
                }

            } finally {
                IO.close(c);
            }
        }

        return listMe;
    }
    
    /**
     * Fills the window from startTime with back-to-back two-hour trailer cells. Cells start at 0,
     * 2, ... 32 hours, because 32 h is still below 33 h - 1 ms; that makes 17 cells, the last
     * ending at 34 hours, past the window end.
     */
    public ArrayList<MovieEntity> getTrailerRow(String channelKey, Time startTime) {
    	ArrayList<MovieEntity> listMe = new ArrayList<MovieEntity>();
    	MovieEntity me;
    	String tsType = MovieEntity.TYPE_EPG;
        long trailerStartTime = startTime.toMillis(true);
        // A do-while, so at least one cell is produced.
        do {
            me = new MovieEntity();
            me.epgId = ServerApiService.ID_TRAILER_CHANNEL;
            me.title = mContext.getResources().getString(R.string.epg_trailer_channel);
            me.startTimestamp = trailerStartTime;
            me.endTimestamp = trailerStartTime + EMPTY_ITEM_PERIOD;
            me.channelKey = channelKey;
            me.pvrProgramId = 0;
            me.type = tsType;
            listMe.add(me);
            trailerStartTime = trailerStartTime + EMPTY_ITEM_PERIOD;
        } while (trailerStartTime < (startTime.toMillis(true) + ONE_EPG_DAY));
    	return listMe;
    }
    
    /**
     * Splits a gap into two-hour cells. The first cell gets ID_EMPTY_BLOCK and later ones get the
     * locked or no-program id; only cells that end a full period before emptyEndTime get a title
     * and a locked flag, and the last, shorter cell has an empty title.
     */
    public ArrayList<MovieEntity> getEmptyCells(long emptyStartTime, long emptyEndTime, String channelKey,
            boolean smallerThanHour, boolean locked) {
        ArrayList<MovieEntity> emptyEntities = new ArrayList<MovieEntity>();
        String tsType = MovieEntity.TYPE_EPG;
        // Without smallerThanHour, a gap of one hour or less yields an empty list. The do-while
        // below always makes at least one cell once entered, even when emptyEndTime is not after
        // emptyStartTime, and that cell then ends at emptyEndTime.
        if (Math.abs(emptyEndTime - emptyStartTime) > ONE_HOUR || smallerThanHour) {
            int i = 0;
            do {
                MovieEntity emptyMe = new MovieEntity();
                emptyMe.channelKey = channelKey;
                if (i == 0) {
                    emptyMe.epgId = ServerApiService.ID_EMPTY_BLOCK;
                } else {
                    if (locked){
                        emptyMe.epgId = ServerApiService.ID_LOCKED_CHANNEL;
                    } else {
                        emptyMe.epgId = ServerApiService.ID_NO_PROGRAM_FOR_CHANNEL;
                    }
                }

                emptyMe.startTimestamp = emptyStartTime;

                emptyMe.pvrProgramId = 0;
                emptyMe.type = tsType;
                // E.g. a gap from 0 to 5 h: [0,2h) and [2h,4h) are full and titled, then 4h + 2h
                // is not below 5 h, so [4h,5h) ends at emptyEndTime with an empty title.
                if (emptyStartTime + EMPTY_ITEM_PERIOD < emptyEndTime) {
                    emptyMe.endTimestamp = emptyStartTime + EMPTY_ITEM_PERIOD;
                    if (locked){
                        emptyMe.setFromLockedChannel(true);
                        emptyMe.title = mContext.getResources().getString(R.string.empty_locked_channel);
                    } else {
                        emptyMe.setFromLockedChannel(false);
                        emptyMe.title = mContext.getResources().getString(R.string.empty_no_epg);
                    }
                    
                } else {
                    emptyMe.endTimestamp = emptyEndTime;
                    emptyMe.title = "";
                }
                emptyEntities.add(emptyMe);

                emptyStartTime += EMPTY_ITEM_PERIOD;
                i++;
            } while (emptyStartTime < emptyEndTime);
        }
        return emptyEntities;
    }
    
    /**
     * Selects one channel's programs for a stored day string, joined with bookmarks, reminders and
     * recordings on epgId; null when the database is closed, and the caller closes the cursor.
     */
    public Cursor getProgramsForDay(String date, String channelKey, boolean withDescription) {
        // If several bookmark, reminder or recording rows share an epgId, the LEFT JOINs return
        // the program once per match.
        String query = "SELECT " + ProgramColumns._id + "," + ProgramColumns.epgId + "," + ProgramColumns.name + ","
                + ProgramColumns.channelKey + "," + ProgramColumns.startTimestamp + "," + ProgramColumns.endTimestamp
                + "," + ProgramColumns.timeShiftEnabled + "," + ProgramColumns.npvrEnabled + ","
                + BookmarksColumns.bookmarkId + "," + RemindersColumns.reminderId + "," + RecordingsColumns.r_pvrId
                + "," + RecordingsColumns.r_recordingState + (withDescription ? "," + ProgramColumns.shortDescription
                : "") + " FROM " + TABLE_PROGRAM + " LEFT JOIN " + TABLE_BOOKMARKS + " ON " + TABLE_PROGRAM + "."
                + ProgramColumns.epgId.toString() + " = " + TABLE_BOOKMARKS + "." + BookmarksColumns.entityId + " LEFT JOIN "
                + TABLE_REMINDERS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = "
                + TABLE_REMINDERS + "." + RemindersColumns.entityId + " LEFT JOIN " + TABLE_RECORDINGS + " ON "
                + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_RECORDINGS + "."
                + RecordingsColumns.r_epgId + " WHERE" + getWhereForDesiredDayShow(date) + " AND "
                + ProgramColumns.channelKey + "=? ";
        // Ordering by _id follows insertion order, not start time, so the rows keep the order in
        // which the program rows were inserted.
        query += "ORDER BY " + ProgramColumns._id + " ASC";
        Cursor c;
        if (isClosed()) {
            c = null;
        } else {
            c = mDB.rawQuery(query, new String[] { channelKey });
            // The URI is built from the same date and channel, so notifications can target one
            // grid row.
            c.setNotificationUri(mContext.getContentResolver(), Contract.buildProgramUri(mContext, date, channelKey));
        }
        return c;
    }

    /**
     * Returns the program on the channel whose start is at or before now and whose end is after
     * it, or null if none or the database is closed.
     */
    public MovieEntity getCurrentlyPlayingProgram(String channelKey) {
        MovieEntity me = null;
        // Now in whole seconds, to match the stored timestamps; e.g. at 1000 s a program from 900
        // to 1000 is excluded, because its end is not after now, while one from 1000 to 1100 is
        // included.
        long ts = System.currentTimeMillis() / 1000;
        String where = ProgramColumns.startTimestamp + " <= " + ts + " AND " + ProgramColumns.endTimestamp + " > " + ts + " AND "
                + ProgramColumns.epgId + " > 0 AND " + ProgramColumns.channelKey + " = ?";

        String type = MovieEntity.TYPE_EPG;
        String query = "SELECT " + ProgramColumns.epgId + "," + ProgramColumns.name + "," + ProgramColumns.startTimestamp + "," + ProgramColumns.endTimestamp + 
                "," + ProgramColumns.channelKey + "," 
                        + ProgramColumns.recorded + "," + ProgramColumns.timeShiftEnabled + "," + ProgramColumns.npvrEnabled + ","
                        + ProgramColumns.shortDescription + "," + ProgramColumns.nextName + "," + ProgramColumns.nextTimestamp + "," + ProgramColumns.nextEpgId + "," + BookmarksColumns.bookmarkId + "," + RecordingsColumns.r_pvrId + ","
                        + RecordingsColumns.r_recordingState + " FROM " + TABLE_PROGRAM
                + " LEFT JOIN " + TABLE_BOOKMARKS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_BOOKMARKS + "." + BookmarksColumns.entityId 
                + " LEFT JOIN " + TABLE_RECORDINGS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_RECORDINGS + "." + RecordingsColumns.r_epgId 
                + " WHERE " + where;
        
        if (isClosed()) {
            me = null;
        } else {
            Cursor c = null;
            try {
                c = mDB.rawQuery(query, new String[] { channelKey });

                if (c.getCount() > 0) {
                    // Only the first matching row is used if programs overlap.
                    c.moveToFirst();
                    final int epgIdIndex = c.getColumnIndex(ProgramColumns.epgId.toString());
                    final int nameIndex = c.getColumnIndex(ProgramColumns.name.toString());
                    final int startIndex = c.getColumnIndex(ProgramColumns.startTimestamp.toString());
                    final int endIndex = c.getColumnIndex(ProgramColumns.endTimestamp.toString());
                    final int channelIndex = c.getColumnIndex(ProgramColumns.channelKey.toString());
                    final int timeShiftEnabledIndex = c.getColumnIndex(ProgramColumns.timeShiftEnabled.toString());
                    final int nPvrEnabledIndex = c.getColumnIndex(ProgramColumns.npvrEnabled.toString());
                    final int bookmarkIdIndex = c.getColumnIndex(BookmarksColumns.bookmarkId.toString());
                    final int nextNameIndex = c.getColumnIndex(ProgramColumns.nextName.toString());
                    final int nextTimestampIndex = c.getColumnIndex(ProgramColumns.nextTimestamp.toString());
                    final int nextEpgIndex = c.getColumnIndex(ProgramColumns.nextEpgId.toString());
                    final int shortDescriptionIndex = c.getColumnIndex(ProgramColumns.shortDescription.toString());
                    final int pvrId = c.getColumnIndex(RecordingsColumns.r_pvrId.toString());
                    final int recordingState = c.getColumnIndex(RecordingsColumns.r_recordingState.toString());

                    me = new MovieEntity();
                    me.epgId = c.getInt(epgIdIndex);
                    me.pvrProgramId = c.getInt(pvrId);
                    me.recordingState = c.getString(recordingState);
                    me.title = c.getString(nameIndex);
                    me.startTimestamp = c.getLong(startIndex) * 1000L;
                    me.endTimestamp = c.getLong(endIndex) * 1000L;
                    me.shortDescription = c.getString(shortDescriptionIndex);
                    me.channelKey = c.getString(channelIndex);
                    me.timeShiftEnabled = c.getInt(timeShiftEnabledIndex) == 1;
                    me.npvrEnabled = c.getInt(nPvrEnabledIndex) == 1;
                    me.nextTitle = c.getString(nextNameIndex);
                    // nextTimestamp is stored in seconds like the others.
                    me.nextTimestamp = c.getLong(nextTimestampIndex) * 1000L;
                    me.nextEpgId = c.getInt(nextEpgIndex);
                    me.type = type;
                    final boolean hasBookmark = c.getInt(bookmarkIdIndex) > 0;
                    if (hasBookmark) {
                        me.hasBookmark = true;
                    }
                }
            } finally {
                IO.close(c);
            }
        }        
        return me;
    }
    
    /**
     * Finds the closest program on the channel that starts strictly after (nextProgram) or
     * strictly before startTimestamp, given in ms and cut to whole seconds, e.g. 90,500 ms
     * compares against 90.
     */
    public MovieEntity getNearbyProgram(String channelKey, final long startTimestamp, final boolean nextProgram) {
        MovieEntity me = null;
        String whereCondition;
        if (nextProgram) {
            whereCondition = " WHERE " + ProgramColumns.channelKey + " = ? AND " + ProgramColumns.startTimestamp + " > " + startTimestamp/1000 + " ORDER BY "
                    + ProgramColumns.startTimestamp + " ASC LIMIT 1";
        } else {
            whereCondition = " WHERE " + ProgramColumns.channelKey + " = ? AND " + ProgramColumns.startTimestamp + " < " + startTimestamp/1000 + " ORDER BY "
                    + ProgramColumns.startTimestamp + " DESC LIMIT 1";
        }
        String query = "SELECT " + ProgramColumns._id + "," + ProgramColumns.epgId + "," + ProgramColumns.name + ","
                + ProgramColumns.channelKey + "," + ProgramColumns.startTimestamp + "," + ProgramColumns.endTimestamp
                + "," + ProgramColumns.timeShiftEnabled + "," + BookmarksColumns.bookmarkId + ","
                + RemindersColumns.reminderId + "," + RecordingsColumns.r_pvrId + "," + RecordingsColumns.r_recordingState + " FROM " + TABLE_PROGRAM
                + " LEFT JOIN " + TABLE_BOOKMARKS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_BOOKMARKS + "." + BookmarksColumns.entityId 
                + " LEFT JOIN " + TABLE_REMINDERS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_REMINDERS + "." + RemindersColumns.entityId 
                + " LEFT JOIN " + TABLE_RECORDINGS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_RECORDINGS + "." + RecordingsColumns.r_epgId 
                + whereCondition;

        if (isClosed()) {
            // Returns directly instead of falling through, which yields the same null as finding
            // no row.
            return null;
        } else {
            Cursor c = null;
            try {
                c = mDB.rawQuery(query, new String[] { channelKey });

                if (c.getCount() > 0) {

                    c.moveToFirst();
                    final int epgIdIndex = c.getColumnIndex(ProgramColumns.epgId.toString());
                    final int nameIndex = c.getColumnIndex(ProgramColumns.name.toString());
                    final int startIndex = c.getColumnIndex(ProgramColumns.startTimestamp.toString());
                    final int endIndex = c.getColumnIndex(ProgramColumns.endTimestamp.toString());
                    final int timeshiftEnabledIndex = c.getColumnIndex(ProgramColumns.timeShiftEnabled.toString());
                    final int channelIndex = c.getColumnIndex(ProgramColumns.channelKey.toString());
                    final int pvrId = c.getColumnIndex(RecordingsColumns.r_pvrId.toString());
                    final int recordingState = c.getColumnIndex(RecordingsColumns.r_recordingState.toString());
                    final int bookmarkIdIndex = c.getColumnIndex(BookmarksColumns.bookmarkId.toString());
                    final int reminderIdIndex = c.getColumnIndex(RemindersColumns.reminderId.toString());

                    me = new MovieEntity();
                    me.epgId = c.getInt(epgIdIndex);
                    me.pvrProgramId = c.getInt(pvrId);
                    me.recordingState = c.getString(recordingState);
                    me.title = c.getString(nameIndex);
                    me.startTimestamp = c.getLong(startIndex) * 1000L;
                    me.endTimestamp = c.getLong(endIndex) * 1000L;
                    me.timeShiftEnabled = c.getInt(timeshiftEnabledIndex) == 1;
                    me.channelKey = c.getString(channelIndex);
                    me.type = MovieEntity.TYPE_EPG;
                    final boolean hasBookmark = c.getInt(bookmarkIdIndex) > 0;
                    if (hasBookmark) {
                        me.hasBookmark = true;
                    }
                    if (c.getInt(reminderIdIndex) > 0) {
                        me.hasReminder = true;
                    }

                }

            } finally {
                IO.close(c);
            }
        }
        return me;
    }

    /**
     * Loads a program by epgId across all channels, using only the first match.
     */
    public MovieEntity getNextPlayingProgram(Integer nextEpgId) {
        MovieEntity me = null;

        String where = ProgramColumns.epgId + " = ?";

        String type = MovieEntity.TYPE_EPG;

        String query = "SELECT " + ProgramColumns._id + "," + ProgramColumns.epgId + "," + ProgramColumns.name + ","
                + ProgramColumns.channelKey + "," + ProgramColumns.startTimestamp + "," + ProgramColumns.endTimestamp
                + "," + BookmarksColumns.bookmarkId + "," + RemindersColumns.reminderId + "," + RecordingsColumns.r_pvrId + ","
                        + RecordingsColumns.r_recordingState + " FROM " + TABLE_PROGRAM + " LEFT JOIN " + TABLE_BOOKMARKS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_BOOKMARKS + "." + BookmarksColumns.entityId
                + " LEFT JOIN " + TABLE_REMINDERS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_REMINDERS + "." + RemindersColumns.entityId
                + " LEFT JOIN " + TABLE_RECORDINGS + " ON " + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_RECORDINGS + "." + RecordingsColumns.r_epgId 
                + " WHERE " + where;

        if (isClosed()) {
            me = null;
        } else {
            Cursor c = null;
            try {
                // A null argument is concatenated into the text "null" and bound as that string.
                c = mDB.rawQuery(query, new String[] { nextEpgId + "" });

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    final int epgIdIndex = c.getColumnIndex(ProgramColumns.epgId.toString());
                    final int nameIndex = c.getColumnIndex(ProgramColumns.name.toString());
                    final int startIndex = c.getColumnIndex(ProgramColumns.startTimestamp.toString());
                    final int endIndex = c.getColumnIndex(ProgramColumns.endTimestamp.toString());
                    final int channelIndex = c.getColumnIndex(ProgramColumns.channelKey.toString());
                    final int pvrId = c.getColumnIndex(RecordingsColumns.r_pvrId.toString());
                    final int recordingState = c.getColumnIndex(RecordingsColumns.r_recordingState.toString());
                    final int bookmarkIdIndex = c.getColumnIndex(BookmarksColumns.bookmarkId.toString());
                    final int reminderIdIndex = c.getColumnIndex(RemindersColumns.reminderId.toString());

                    me = new MovieEntity();
                    me.epgId = c.getInt(epgIdIndex);
                    me.pvrProgramId = c.getInt(pvrId);
                    me.recordingState = c.getString(recordingState);
                    me.title = c.getString(nameIndex);
                    me.startTimestamp = c.getLong(startIndex) * 1000L;
                    me.endTimestamp = c.getLong(endIndex) * 1000L;
                    me.channelKey = c.getString(channelIndex);
                    me.type = type;
                    final boolean hasBookmark = c.getInt(bookmarkIdIndex) > 0;
                    if (hasBookmark) {
                        me.hasBookmark = true;
                    }
                    if (c.getInt(reminderIdIndex) > 0) {
                        me.hasReminder = true;
                    }

                }
            } finally {
                IO.close(c);
            }
        }
        return me;
    }

    /**
     * Maps each channel key to its program running now; null when the database is closed, an empty
     * map when nothing is on air.
     */
    public Map<String, MovieEntity> getCurrentlyPlayingPrograms() {
        Map<String, MovieEntity> rv;

        if (isClosed()) {
            rv = null;
        } else {
            rv = new HashMap<String, MovieEntity>();
            // Whole seconds, as in getCurrentlyPlayingProgram.
            long ts = System.currentTimeMillis() / 1000;
            String where = ProgramColumns.startTimestamp + "<= " + ts + " AND " + ProgramColumns.endTimestamp + "> " + ts + " AND "
                    + ProgramColumns.epgId + " > 0";
            String type = MovieEntity.TYPE_EPG;
            String columns = ProgramColumns.epgId + "," + ProgramColumns.pvrId.toString() + "," + ProgramColumns.name.toString() + ","
                            + ProgramColumns.startTimestamp.toString() + "," + ProgramColumns.endTimestamp.toString() + "," + ProgramColumns.channelKey.toString() + ","
                            + ProgramColumns.recorded.toString() + "," + ProgramColumns.nextName.toString() + "," + ProgramColumns.shortDescription.toString() + "," + BookmarksColumns.bookmarkId.toString() + ","
                            + RecordingsColumns.r_pvrId.toString() + "," + RecordingsColumns.r_recordingState.toString();
            String query = "SELECT " + columns + " FROM " + TABLE_PROGRAM + " LEFT JOIN " + TABLE_BOOKMARKS + " ON "
                    + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_BOOKMARKS + "." + BookmarksColumns.entityId + " LEFT JOIN " + TABLE_RECORDINGS + " ON "
                    + TABLE_PROGRAM + "." + ProgramColumns.epgId.toString() + " = " + TABLE_RECORDINGS + "." + RecordingsColumns.r_epgId + " WHERE " + where;

            Cursor c = null;

            try {
                c = mDB.rawQuery(query, null);

                if (c.getCount() > 0) {
                    final int epgIdIndex = c.getColumnIndex(ProgramColumns.epgId.toString());
                    // pvrProgramId comes from the recordings join, not from the program table's
                    // own pvrId column.
                    final int pvrIdIndex = c.getColumnIndex(RecordingsColumns.r_pvrId.toString());
                    final int nameIndex = c.getColumnIndex(ProgramColumns.name.toString());
                    final int startIndex = c.getColumnIndex(ProgramColumns.startTimestamp.toString());
                    final int endIndex = c.getColumnIndex(ProgramColumns.endTimestamp.toString());
                    final int channelIndex = c.getColumnIndex(ProgramColumns.channelKey.toString());
                    final int recordingStateIndex = c.getColumnIndex(RecordingsColumns.r_recordingState.toString());
                    final int nextNameIndex = c.getColumnIndex(ProgramColumns.nextName.toString());
                    final int shortDescriptionIndex = c.getColumnIndex(ProgramColumns.shortDescription.toString());
                    final int bookmarkIdIndex = c.getColumnIndex(BookmarksColumns.bookmarkId.toString());

                    while (c.moveToNext()) {
                        MovieEntity me = new MovieEntity();
                        me.epgId = c.getInt(epgIdIndex);
                        me.pvrProgramId = c.getInt(pvrIdIndex);
                        me.title = c.getString(nameIndex);
                        me.startTimestamp = c.getLong(startIndex) * 1000L;
                        me.endTimestamp = c.getLong(endIndex) * 1000L;
                        me.channelKey = c.getString(channelIndex);
                        me.recordingState = c.getString(recordingStateIndex);
                        me.nextTitle = c.getString(nextNameIndex);
                        me.shortDescription = c.getString(shortDescriptionIndex);
                        me.type = type;
                        me.hasBookmark = c.getInt(bookmarkIdIndex) > 0;

                        // If a channel has two matching rows, the later cursor row replaces the
                        // earlier one.
                        rv.put(c.getString(channelIndex), me);
                    }
                }
            } finally {
                IO.close(c);
            }
        }
        return rv;
    }

    /**
     * False when the database is closed, no program has that epgId, or its flag is not exactly 1.
     */
    public boolean isNpvrEnabledForEpg(int epgId) {
        boolean result = false;
        String[] columns = {ProgramColumns.npvrEnabled.toString()};
        String where = ProgramColumns.epgId + " = " + epgId;
        if (!isClosed()){
            Cursor c = null;
            try {
                c = mDB.query(TABLE_PROGRAM, columns, where, null, null, null, null);
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // Returning inside try still runs the finally, so the cursor is closed.
                    return c.getInt(0) == 1;
                }
            } finally {
                IO.close(c);
            }
        }
        return result;
    }

    public void clearAllBookmarks() {
        if (!isClosed()) {
        	mDB.execSQL("delete from "+ TABLE_BOOKMARKS);
        }
    }
    
    /**
     * Replaces all bookmarks: the delete and every upsert share one transaction, so they commit
     * together.
     */
    public void setBookmarks(Collection<MovieEntity> entities) {
        if (!isClosed()) {
        	beginTransaction();
        	// Because the table was just cleared, the update-then-insert in setBookmark collapses
        	// entities with the same id into a single row.
        	clearAllBookmarks();
            Iterator<MovieEntity> iter = entities.iterator();
            while (iter.hasNext()) {
                MovieEntity me = iter.next();
                setBookmark(me);
            }
            // commit only marks the transaction successful; endTransaction is what writes it.
            commit();
            endTransaction();
        }
    }

    /**
     * Upserts one bookmark keyed by entity id: update the type if present, otherwise insert.
     */
    private void setBookmark(MovieEntity me) {
        if (!isClosed()) {
            ContentValues cv = new ContentValues();

            cv.put(BookmarksColumns.entityId.toString(), me.getId());
            cv.put(BookmarksColumns.type.toString(), me.getEntityType());

            // The id is bound as its decimal text.
            int result = mDB.update(TABLE_BOOKMARKS, cv, BookmarksColumns.entityId + " = ?", new String[] { me.getId() + "" });

            if (result == 0) {
                mDB.insert(TABLE_BOOKMARKS, BookmarksColumns.bookmarkId.toString(), cv);
            }
        }
    }

    public void clearAllReminders() {
        if (!isClosed()) {
            mDB.execSQL("delete from "+ TABLE_REMINDERS);
        }
    }
    
    /**
     * Same replace-all pattern as setBookmarks, for reminders.
     */
    public void setReminders(Collection<MovieEntity> entities) {
        if (!isClosed()) {
            beginTransaction();
            clearAllReminders();
            Iterator<MovieEntity> iter = entities.iterator();
            while (iter.hasNext()) {
                MovieEntity me = iter.next();
                setReminder(me);
            }
            commit();
            endTransaction();
        }
    }
    
    /**
     * Upserts one reminder keyed by entity id, in the same way as setBookmark.
     */
    public void setReminder(MovieEntity me) {
        if (!isClosed()) {

            ContentValues cv = new ContentValues();

            cv.put(RemindersColumns.entityId.toString(), me.getId());
            cv.put(RemindersColumns.type.toString(), me.getEntityType());

            int result = mDB.update(TABLE_REMINDERS, cv, RemindersColumns.entityId.toString() + " = ?", new String[] { me.getId() + "" });
            if (result == 0) {
                mDB.insert(TABLE_REMINDERS, RemindersColumns.reminderId.toString(), cv);
            }
        }
    }

    public void clearAllRecordings() {
        if (!isClosed()) {
            mDB.execSQL("delete from "+ TABLE_RECORDINGS);
        }
    }
    
    /**
     * Same replace-all pattern as setBookmarks, for recordings.
     */
    public void setRecordings(Collection<MovieEntity> entities) {
        if (!isClosed()) {
            beginTransaction();
            clearAllRecordings();
            Iterator<MovieEntity> iter = entities.iterator();
            while (iter.hasNext()) {
                MovieEntity me = iter.next();
                setRecording(me);
            }
            commit();
            endTransaction();
        }
    }

    /**
     * Upserts one recording; null entities are skipped.
     */
    public void setRecording(MovieEntity me) {
        if (!isClosed() && me != null) {
            ContentValues cv = new ContentValues();
            cv.put(RecordingsColumns.r_epgId.toString(), me.epgId);
            cv.put(RecordingsColumns.r_pvrId.toString(), me.getPvrProgramId());
            cv.put(RecordingsColumns.r_recordingState.toString(), me.getRecordingState());

            // The existing row is matched by me.getId(), while the stored r_epgId value comes from
            // me.epgId.
            int count = mDB.update(TABLE_RECORDINGS, cv, RecordingsColumns.r_epgId.toString() + " = ?", new String [] {me.getId() + ""});
            
            if (count == 0){
                mDB.insert(TABLE_RECORDINGS, null, cv);
            }
            // A logged count of 0 means the insert branch ran.
            DebugLog.v("DbService.setRecording(" + me.getId() + ") - result: " + count);
        }
    }

    /**
     * Deletes every recording row with that epgId; nothing is notified.
     */
    public void removeRecording(int epgId) {
        if (!isClosed()) {
            String where = RecordingsColumns.r_epgId + " = ?";
            mDB.delete(TABLE_RECORDINGS, where, new String[] {epgId+""});
            DebugLog.v("DbService.removeRecording(" + epgId + ")");
        }
    }

    /**
     * Returns a cursor already on the first matching row, with the pvrId and recorded columns, or
     * null when closed or not found; a non-null cursor belongs to the caller, who must close it.
     */
    public Cursor getProgram(int epgId) {
        Cursor result = null;
        String[] columns = {ProgramColumns.pvrId.toString(), ProgramColumns.recorded.toString()};
        String where = ProgramColumns.epgId + " = " + epgId;
        if (!isClosed()){
            Cursor c = mDB.query(TABLE_PROGRAM, columns, where, null, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                result = c;
            } else {
                // Closed here because no cursor is returned in this case.
                c.close();
            }
        }
        return result;
    }

    /**
     * Queries for pvrProgramId and isRecorded from program by epgId. If no program exists,
     * no result is returned.
     * 
     * @param epgId
     * @return {@link android.util.Pair}<pvrProgramId, isRecorded>, null if epgId does not point to existing program. 
     */
    public android.util.Pair<Integer, Boolean> getProgramPvrIdAndRecorded(int epgId) {
        Cursor c = null;
        try {
            c = getProgram(epgId);
            if (c == null) {
                return null;
            }
            return new android.util.Pair<Integer, Boolean>(c.getInt(c.getColumnIndex(ProgramColumns.pvrId.toString())),
                    c.getInt(c.getColumnIndex(ProgramColumns.recorded.toString())) == 1);
        } finally {
            // Runs on every path, closing the cursor handed over by getProgram.
            IO.close(c);
        }
    }
    
    /**
     * Closes the shared connection once; later calls do nothing, and the object cannot reopen it.
     */
    public void close() {
        if (mDB != null && mDB.isOpen()) {
            mDB.close();
        }
    }
    
    /**
     * Treats a missing or closed connection as closed; many methods check this before touching the
     * database.
     */
    public boolean isClosed() {
        return (mDB == null || !mDB.isOpen());
    }

    /**
     * Closes first, then removes the file named by the static DBName.
     */
    public void delete() {
        close();
        if (DBName!=null){
            mContext.deleteDatabase(DBName);
        }
    }
    
    public boolean isOpen() {
        return mDB.isOpen();
    }

    /**
     * Starts a transaction only when none is active, so calls do not nest: a second begin joins
     * the open transaction.
     */
    public void beginTransaction() {
        if (isOpen()) {
            if (!mDB.inTransaction()) {
                mDB.beginTransaction();
            }
        }
    }

    /**
     * Ends whatever transaction is active; if commit() was not called first, Android rolls its
     * changes back.
     */
    public void endTransaction() {
        if (isOpen()) {
            if (mDB.inTransaction()) {
                mDB.endTransaction();
            }
        }
    }

    /**
     * Marks the active transaction successful so the next endTransaction commits it; with no
     * transaction open it does nothing.
     */
    public void commit() {
        if (isOpen()) {
            if (mDB.inTransaction()) {
                mDB.setTransactionSuccessful();
            }
        }
    }

    /**
     * Exposes the shared connection; closing it from outside affects every method here.
     */
    public SQLiteDatabase getDb() {
        return mDB;
    }

    private String getWhereForDesiredDayShow(Time date) {
        // Yields " date= 'YYYY-MM-DD'" with a leading space, which is why callers can write "
        // WHERE" + where.
        String where = " " + ProgramColumns.date + "= " + "'" + date.format("%Y-%m-%d") + "'";
        return where;
    }
    
    private String getWhereForDesiredDayShow(String date) {
        // The string is placed inside quotes as given, so it must already be in the stored
        // YYYY-MM-DD form to match.
        String where = " " + ProgramColumns.date + "= " + "'" + date + "'";
        return where;
    }
    

}
