// Stand-in for the OSMP player SDK's com.telvinex.OSMPUtils.voLoadJNI: loads a native library of the SDK, from the
// given directory if it is there, else by name; false when it cannot be loaded (as here, where the SDK is absent).
package com.telvinex.OSMPUtils;

import java.io.File;

public final class voLoadJNI {

	private voLoadJNI() {
	}

	public static boolean loadProductLib(String path, String libName) {
		try {
			File file = new File(path, "lib" + libName + ".so");
			if (path != null && file.exists()) {
				System.load(file.getAbsolutePath());
			} else {
				System.loadLibrary(libName);
			}
			return true;
		} catch (UnsatisfiedLinkError | SecurityException e) {
			voLog.e("voLoadJNI", "cannot load " + libName + ": " + e.getMessage());
			return false;
		}
	}
}
