// Stand-in for the OSMP player SDK's com.telvinex.OSMPPlayer.VOOSMPInitParam (VOCommonPlayer.init parameters).
package com.telvinex.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {

	private Context mContext;
	private String mLibraryPath;

	public void setContext(Context context) {
		mContext = context;
	}

	public void setLibraryPath(String libraryPath) {
		mLibraryPath = libraryPath;
	}
}
