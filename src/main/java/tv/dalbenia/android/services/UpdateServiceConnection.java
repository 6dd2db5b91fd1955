/*
 * bind() records whether bindService succeeded, the service object arrives later through
 * onServiceConnected() and goes to the optional listener, and unbind() releases both the binding
 * and the reference.
 */
package tv.dalbenia.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import eu.inmite.android.fw.DebugLog;

/**
 * Binds an activity to the UpdateService; getService() is null until the binding is made and
 * after unbind.
 */
public class UpdateServiceConnection implements ServiceConnection {

	public interface Listener {
		void onUpdateServiceConnected(UpdateService service);
	}

	private final Listener mListener;
	private UpdateService mService;
	private boolean mBound;

	/**
	 * @param listener told when the service is connected; may be null
	 */
	public UpdateServiceConnection(Listener listener) {
		mListener = listener;
	}

	public void bind(Context context) {
		if (!mBound) {
			// A failed bindService leaves mBound false, so a later bind() tries again and unbind()
			// does not call unbindService.
			mBound = context.bindService(new Intent(context, UpdateService.class), this, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbind(Context context) {
		if (mBound) {
			context.unbindService(this);
			mBound = false;
		}
		// Cleared here even when not bound, since a normal unbind does not call
		// onServiceDisconnected.
		mService = null;
	}

	public UpdateService getService() {
		return mService;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		DebugLog.d("UpdateServiceConnection.onServiceConnected()");
		if (!(binder instanceof UpdateService.UpdateServiceBinder)) {
			// not the local service's binder (none is given by some test hosts)
			return;
		}
		mService = ((UpdateService.UpdateServiceBinder) binder).getService();
		if (mListener != null) {
			mListener.onUpdateServiceConnected(mService);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the reference is dropped; mBound stays true, so unbind() still releases the
		// binding.
		mService = null;
	}
}
