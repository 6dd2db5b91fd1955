/* Database schema. DbOpenHelper strips one-line block comments, splits this script on semicolons and runs each statement; onUpgrade drops program and channel and runs the whole script again, so every statement is IF NOT EXISTS. Column names are the constants of the model Columns enums. */

/* Subscribed channels. Flags are 0 or 1. */
CREATE TABLE IF NOT EXISTS channel (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    channelId INTEGER,
    channelKey TEXT,
    channelNumber INTEGER,
    weight INTEGER,
    purchased INTEGER DEFAULT 0,
    parentalControl INTEGER DEFAULT 0,
    channelName TEXT,
    originalLanguage TEXT,
    trailer INTEGER DEFAULT 0,
    logo TEXT,
    timeShiftEnabled INTEGER DEFAULT 0,
    startOverTvEnabled INTEGER DEFAULT 0,
    pauseTvEnabled INTEGER DEFAULT 0,
    liveTvPlayable INTEGER DEFAULT 0,
    recordTvPlayable INTEGER DEFAULT 0,
    npvrEnabled INTEGER DEFAULT 0,
    npvrForStartedProgram INTEGER DEFAULT 0,
    npvrForEndedProgram INTEGER DEFAULT 0,
    epgStartOverlap INTEGER DEFAULT 0,
    epgEndOverlap INTEGER DEFAULT 0,
    storedMediaDuration INTEGER DEFAULT 0,
    iptv INTEGER DEFAULT 0,
    dvb INTEGER DEFAULT 0,
    dvbChannelName TEXT,
    dvbChannelType TEXT,
    stbTimeShiftEnabled INTEGER DEFAULT 0,
    stbLiveTvPlayable INTEGER DEFAULT 0,
    liveTvSource TEXT
);

/* Channel lists (categories) and their channels. */
CREATE TABLE IF NOT EXISTS channel_category (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    categoryId INTEGER,
    channelKey TEXT
);

/* EPG programmes; timestamps in seconds, date as YYYY-MM-DD. */
CREATE TABLE IF NOT EXISTS program (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    epgId INTEGER,
    pvrId INTEGER,
    date TEXT,
    channelKey TEXT,
    name TEXT,
    shortDescription TEXT,
    startTimestamp INTEGER,
    timeShiftEnabled INTEGER DEFAULT 0,
    endTimestamp INTEGER,
    npvrEnabled INTEGER DEFAULT 0,
    recorded INTEGER DEFAULT 0,
    nextName TEXT,
    nextTimestamp INTEGER,
    nextEpgId INTEGER,
    prevEpgId INTEGER
);

CREATE INDEX IF NOT EXISTS program_channel_start ON program (channelKey, startTimestamp);

CREATE INDEX IF NOT EXISTS program_epg ON program (epgId);

/* The user's bookmarks, reminders and recordings, joined to program by epgId. They have no _id, name or epgId column, as the joins select those unqualified. */
CREATE TABLE IF NOT EXISTS bookmarks (
    bookmarkId INTEGER PRIMARY KEY AUTOINCREMENT,
    entityId INTEGER,
    type TEXT
);

CREATE TABLE IF NOT EXISTS reminders (
    reminderId INTEGER PRIMARY KEY AUTOINCREMENT,
    entityId INTEGER,
    type TEXT
);

CREATE TABLE IF NOT EXISTS recordings (
    r_pvrId INTEGER,
    r_epgId INTEGER,
    r_recordingState TEXT
);
