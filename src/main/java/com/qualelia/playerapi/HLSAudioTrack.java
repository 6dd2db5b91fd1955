package com.qualelia.playerapi;

import com.telvinex.OSMPBasePlayer.voOSBasePlayer;
import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voOSProgramInfo;
import com.telvinex.OSMPUtils.voOSStreamInfo;
import com.telvinex.OSMPUtils.voOSTrackInfo;
import com.telvinex.OSMPUtils.voOSType;

import java.util.ArrayList;

/**
 * audio track list of a voOSBasePlayer
 */
public class HLSAudioTrack {

    /**
     * May be null; the query methods then leave the cached list untouched, but selectAudioTrack
     * would throw.
     */
    private voOSBasePlayer mPlayer = null;
    /**
     * Cache filled by queryAudioTrack; index-based getters read from it, so results are stale
     * until the next query.
     */
    private ArrayList<TrackInfo> mTrackInfo = new ArrayList<TrackInfo>();
    private String TAG = "HLSAudioTrack";

    public HLSAudioTrack(voOSBasePlayer player) {
        mPlayer = player;
    }

    /**
     * Looks only at program 0 and returns the first stream whose selection info has bit value 2
     * set; returns null when there is no player, no program, no stream or none selected.
     */
    private voOSStreamInfo getCurrentStreamInfo() {

        if (mPlayer != null) {
        	int _count = mPlayer.GetProgramCount();
            if (_count > 0) {
            	voOSProgramInfo _pInfo = (voOSProgramInfo) mPlayer.GetProgramInfo(0);
                if (_pInfo != null) {
                	int _scount = _pInfo.getStreamCount();
                    if (_scount > 0) {
                    	voOSStreamInfo[] _sinfo_arr = _pInfo.getStreamInfo();
                        if (_sinfo_arr != null) {
                            for( int i = 0; i < _sinfo_arr.length; i++) {
                                // bit 2: stream is selected
                                if ((_sinfo_arr[i].getSelInfo() & 2) != 0) {
                                    return _sinfo_arr[i];
                                }
                            }

                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * query audio track at the beginning of media file, keep the track info from the audio track
     */
    public void queryAudioTrack() {
        // Always non-null as initialised, so this check never skips.
        if (mTrackInfo != null) {
            if (mPlayer != null) {
            	voOSStreamInfo _sinfo = this.getCurrentStreamInfo() ;
                if (_sinfo != null) {
                	voOSTrackInfo[] _tinfo_arr = _sinfo.getTrackInfo();
                    if (_tinfo_arr != null) {

                        // Cleared only once a track array exists; if the stream lookup fails, the
                        // previous tracks remain cached.
                        mTrackInfo.clear();
                        // Numbers unlabelled tracks in order: the first two become "A0" and "A1".
                        int _anolanguage = 0;

                        for (int i = 0; i < _tinfo_arr.length; i++) {
                            if (_tinfo_arr[i].getTrackType() == voOSType.VOOSMP_SOURCE_STREAMTYPE.VOOSMP_SS_AUDIO ||
                                _tinfo_arr[i].getTrackType() == voOSType.VOOSMP_SOURCE_STREAMTYPE.VOOSMP_SS_AUDIO_GROUP)
                            {
                                // Audio tracks without audio info are dropped, so list indexes
                                // need not match the player's track order.
                                if (_tinfo_arr[i].getAudioInfo() != null) {
                                    String _language = _tinfo_arr[i].getAudioInfo().Language();
                                    if (_language == null || _language.length() == 0) {
                                        _language = "A" + Integer.toString(_anolanguage);
                                        _anolanguage += 1;
                                    }
                                    // Trimming comes after the empty check, so an all-space
                                    // language becomes an empty display string, not a generated
                                    // label.
                                    _language = _language.trim();
                                    // Same bit value 2 test as the stream selection: set means
                                    // this track is currently selected.
                                    boolean bPlaying = ((_tinfo_arr[i].getSelectInfo() & 2) != 0);
                                    voLog.i(TAG, "Audio Track Info: ID is %d, SelInfo is %d : %s, typename is  %s, language is %s, Codec is %d: %s.",
									_tinfo_arr[i].getTrackID(), _tinfo_arr[i].getSelectInfo(),
									bPlaying ? "SELECTED" : "NOT SELECTED",
									_tinfo_arr[i].getTrackType().name(),
									_tinfo_arr[i].getAudioInfo().Language(),
									_tinfo_arr[i].getCodec(),
									voOSType.VOOSMP_AUDIO_CODINGTYPE.valueOf(_tinfo_arr[i].getCodec()));

                                    // Stores the trimmed or generated label, while the log above
                                    // prints the raw language.
                                    mTrackInfo.add(new TrackInfo(_tinfo_arr[i].getTrackID(),
                                        _language, bPlaying));
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * get the number of the audio tracks in media
     *
     * @return the number of the audio tracks
     */
    public int getAudioTrackSize() {
        return mTrackInfo.size();
    }

    /**
     * get audio language stream id
     *
     * @param index index of language, start from 0
     * @return id corresponding to the index
     */
    public int getAudioTrackID(int index) {
        // Returns -1 for an index out of range; selectAudioTrack treats -1 as "do nothing".
        if (index >= 0 && index < mTrackInfo.size())
            return mTrackInfo.get(index).m_nID;
        else
            return -1;

    }

    /**
     * get audio language text stream display
     *
     * @param index index of language, start from 0
     * @return text string corresponding to the index
     */
    public String getAudioTrackDisplay(int index) {
        // Returns null for an index out of range.
        if (index >= 0 && index < mTrackInfo.size())
            return mTrackInfo.get(index).m_strDisplay;
        else
            return null;

    }

    /**
     * get audio language stream playing status
     *
     * @param index index of language, start from 0
     * @return whether the text string corresponding to the index is Selected
     */
    public boolean getAudioTrackPlaying(int index) {
        // Returns false for an index out of range.
        if (index >= 0 && index < mTrackInfo.size())
            return mTrackInfo.get(index).m_bPlaying;
        else
            return false;
    }

    /**
     * select audio language stream by its id
     *
     * @param selID the selected id of language stream in media
     */
    public void selectAudioTrack(int selID) {
        // -1 is the out-of-range value from getAudioTrackID, so it is ignored rather than passed
        // to the player; other IDs go through unchecked.
        int nID = selID;
        if (nID != -1)
            mPlayer.SelectTrack(nID);

    }

    /**
     * Snapshot of one track at query time; m_bPlaying is not updated when another track is
     * selected.
     */
    private class TrackInfo {

        int m_nID;
        String m_strDisplay;
        boolean m_bPlaying;

        public TrackInfo(int nID, String strDisplay, boolean bPlaying) {
            m_nID = nID;
            m_strDisplay = strDisplay;
            m_bPlaying = bPlaying;
        }
}

}
