/*
 * Listeners are kept per message id in a SparseArray of weak-reference lists, and every change is
 * made under a lock on that array. handleMessage copies the live callbacks out under the lock,
 * pruning collected ones, and then calls them without the lock.
 */
package eu.inmite.android.fw.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import eu.inmite.android.fw.helper.BetterWeakReference;
import eu.inmite.android.fw.interfaces.IService;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide message bus: messages (what = R.id.message_*) may be sent from any thread and are
 * delivered on the main thread to every listener registered for their id; a listener's return
 * value does not stop delivery. Listeners are held weakly, so a forgotten removeListener does not
 * keep a screen alive; callers keep their callbacks in fields.
 */
public class GlobalHandlerService extends Handler implements IService {

	private final SparseArray<List<BetterWeakReference<Handler.Callback>>> mListeners = new SparseArray<>();

	public GlobalHandlerService(Context context) {
		// Binding to the main looper is what moves delivery to the main thread, whatever thread
		// sends the message. The context is not used.
		super(Looper.getMainLooper());
	}

	public Handler getHandler() {
		return this;
	}

	/**
	 * Registers the listener for the message id; a listener already registered for it is not added twice.
	 */
	public void addListener(int what, Handler.Callback listener) {
		if (listener == null) {
			return;
		}
		synchronized (mListeners) {
			List<BetterWeakReference<Handler.Callback>> list = mListeners.get(what);
			if (list == null) {
				list = new ArrayList<>();
				mListeners.put(what, list);
			}
			BetterWeakReference<Handler.Callback> ref = new BetterWeakReference<>(listener);
			// A new wrapper is tested with contains, so spotting a duplicate rests on
			// BetterWeakReference's equals. The same holds for the remove in removeListener.
			if (!list.contains(ref)) {
				list.add(ref);
			}
		}
	}

	/**
	 * Unregisters the listener; null and listeners never registered are ignored.
	 */
	public void removeListener(int what, Handler.Callback listener) {
		if (listener == null) {
			return;
		}
		synchronized (mListeners) {
			List<BetterWeakReference<Handler.Callback>> list = mListeners.get(what);
			if (list != null) {
				list.remove(new BetterWeakReference<>(listener));
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// deliver to a snapshot: listeners may register or unregister while handling the message
		List<Handler.Callback> callbacks = new ArrayList<>();
		synchronized (mListeners) {
			List<BetterWeakReference<Handler.Callback>> list = mListeners.get(msg.what);
			if (list == null) {
				return;
			}
			// Walking backwards lets cleared references be removed by index without skipping
			// entries, and inserting at 0 keeps the callbacks in registration order.
			for (int i = list.size() - 1; i >= 0; i--) {
				Handler.Callback callback = list.get(i).get();
				if (callback == null) {
					list.remove(i);
				} else {
					callbacks.add(0, callback);
				}
			}
		}
		// Calling outside the lock lets a listener add or remove listeners, or send messages,
		// without deadlocking or changing the list being read.
		for (Handler.Callback callback : callbacks) {
			callback.handleMessage(msg);
		}
	}
}
