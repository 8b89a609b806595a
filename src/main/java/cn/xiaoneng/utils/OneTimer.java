/*
 * Repeats runnables on the main thread by reposting a wrapper after each run. _tasks maps each
 * caller's runnable to its wrapper, so adding the same runnable twice is ignored and removeRunable
 * can cancel the pending post.
 */
package cn.xiaoneng.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs each added runnable on the main looper, every interval in ms, until it is removed.
 */
public class OneTimer {
	private Handler _handler = new Handler(Looper.getMainLooper());
	private Map<Runnable, Runnable> _tasks = new HashMap<Runnable, Runnable>();

	public void addRunable(final Runnable runnable, final int interval) {
		if (runnable == null || _tasks.containsKey(runnable))
			return;
		Runnable task = new Runnable() {
			public void run() {
				try {
					// An exception from the task is printed and the timer keeps going.
					runnable.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// removeRunable may have been called from inside run()
				if (_tasks.get(runnable) == this)
					_handler.postDelayed(this, interval);
			}
		};
		_tasks.put(runnable, task);
		// The first run comes after one interval, not at once.
		_handler.postDelayed(task, interval);
	}

	public void removeRunable(Runnable runnable) {
		Runnable task = _tasks.remove(runnable);
		if (task != null)
			_handler.removeCallbacks(task);
	}
}
