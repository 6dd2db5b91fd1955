package com.qualelia.playerapi;

import com.telvinex.OSMPBasePlayer.voOSBasePlayer;
import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voOSProgramInfo;
import com.telvinex.OSMPUtils.voOSStreamInfo;
import com.telvinex.OSMPUtils.voOSTrackInfo;
import com.telvinex.OSMPUtils.voOSType;

import java.util.ArrayList;

/**
 * Subtitle track list of a voOSBasePlayer, the counterpart of HLSAudioTrack.
 */
public class HLSCCTrack {

    /**
     * May be null; queries then do nothing, but selectCCTrack would throw.
     */
    private voOSBasePlayer mPlayer = null;
    private ArrayList<TrackInfo> mTrackInfo = new ArrayList<TrackInfo>();
    private String TAG = "HLSCCTrack";

    public HLSCCTrack(voOSBasePlayer player) {
        mPlayer = player;
    }

    /**
     * Looks only at program 0 and returns the first stream whose selection info has bit value 2
     * set, or null.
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
     * query text track at the beginning of media file, keep the track info from the sub track
     */
    public void queryCCTrack()
    {
        if (mTrackInfo != null) {
            if (mPlayer != null) {
                // Cleared before the stream lookup, unlike the audio query, so a failed lookup
                // leaves the list empty rather than stale.
                mTrackInfo.clear();
            	voOSStreamInfo _sinfo = this.getCurrentStreamInfo() ;
                if (_sinfo != null) {
                	voOSTrackInfo[] _tinfo_arr = _sinfo.getTrackInfo();
                    if (_tinfo_arr != null) {

                        // Unlabelled subtitle tracks become "Subt0", "Subt1" and so on, in order.
                        int _anolanguage = 0;

                        for (int i = 0; i < _tinfo_arr.length; i++) {
                            if (_tinfo_arr[i].getTrackType() == voOSType.VOOSMP_SOURCE_STREAMTYPE.VOOSMP_SS_SUBTITLE  ||
                                 _tinfo_arr[i].getTrackType() == voOSType.VOOSMP_SOURCE_STREAMTYPE.VOOSMP_SS_SUBTITLE_GROUP)
                            {
                                // Tracks without subtitle info are dropped, so list indexes can
                                // differ from player track order.
                                if (_tinfo_arr[i].getSubtitleInfo() != null) {
                                    String _language = _tinfo_arr[i].getSubtitleInfo()
                                        .Language();
                                    // The language is not trimmed here, unlike the audio labels.
                                    if (_language == null || _language.length() == 0) {
                                        _language = "Subt" + Integer.toString(_anolanguage);
                                        _anolanguage += 1;
                                    }

                                    // Bit value 2 in the select info marks the track as currently
                                    // selected.
                                    boolean bPlaying = ((_tinfo_arr[i].getSelectInfo() & 2) != 0);
                                    voLog.i(TAG, "Subtitle Track Info: ID is %d, SelInfo is %d : %s, ",
									_tinfo_arr[i].getTrackID(), _tinfo_arr[i].getSelectInfo(),
									bPlaying ? "SELECTED" : "NOT SELECTED");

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
     * get the number of the texts in media
     *
     * @return the number of the texts
     */
    public int getCCTrackSize() {
        return mTrackInfo.size();
    }

    /**
     * get the id of text stream in media
     *
     * @param index the index of the text in media
     * @return the id of text stream
     */
    public int getCCTrackID(int index) {
        // Returns -1 for an index out of range; selectCCTrack ignores -1.
        if (index >= 0 && index < mTrackInfo.size())
            return mTrackInfo.get(index).m_nID;
        else
            return -1;
    }

    /**
     * get text stream text in media
     *
     * @param index the index of text in media
     * @return the text in string
     */
    public String getCCTrackDisplay(int index) {
        // Returns null for an index out of range.
        if (index >= 0 && index < mTrackInfo.size())
            return mTrackInfo.get(index).m_strDisplay;
        else
            return null;
    }

    /**
     * get text stream playing status in media
     *
     * @param index the index of text in media
     * @return whether the text string corresponding to the index is Selected
     */
    public boolean getCCTrackPlaying(int index) {
        // Returns false for an index out of range.
        if (index >= 0 && index < mTrackInfo.size())
            return mTrackInfo.get(index).m_bPlaying;
        else
            return false;
    }

    /**
     * select text stream by the id
     *
     * @param selID the seleted id of text stream
     */
    public void selectCCTrack(int selID) {
        // -1 from getCCTrackID means out of range and is skipped; any other ID goes to the player
        // as is.
        int nID = selID;
        if (nID != -1)
            mPlayer.SelectTrack(nID);

    }


    /**
     * Snapshot at query time; selection state is not refreshed until queryCCTrack runs again.
     */
    private class TrackInfo {

        int m_nID;
        String m_strDisplay;
        boolean m_bPlaying;

        public TrackInfo(int id, String strDisplay, boolean bPlaying) {
            m_nID = id;
            m_strDisplay = strDisplay;
            m_bPlaying = bPlaying;
        }
    }



}
