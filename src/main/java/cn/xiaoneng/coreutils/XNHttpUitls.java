/*
 * Runs HTTP GET requests on a shared cached thread pool and reports each result to the caller's
 * Handler. The caller therefore reads the result on that handler's thread, not on the worker's.
 * getInstance makes one shared instance, and every doGet runs on its own with no order between
 * calls.
 */
package cn.xiaoneng.coreutils;

import android.os.Handler;

import cn.xiaoneng.utils.NtLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP GET on a worker thread. The handler gets what 10 with the body as obj, or what 20 with the
 * failure's text when the request fails or the answer is not 200.
 */
public class XNHttpUitls {
	private static XNHttpUitls _instance = null;
	/**
	 * Applies to connecting and to each read separately, so a slow body can take longer than 10 s
	 * in all.
	 */
	private static final int TIMEOUT = 10 * 1000;
	private ExecutorService _executor = Executors.newCachedThreadPool();

	public static synchronized XNHttpUitls getInstance() {
		if (_instance == null) {
			_instance = new XNHttpUitls();
		}
		return _instance;
	}

	public void doGet(final String url, final Handler handler) {
		_executor.execute(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						// The error text holds the status code and the url, for example "HTTP 404
						// " followed by the url. The body is not read.
						handler.obtainMessage(20, "HTTP " + code + " " + url).sendToTarget();
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
						out.write(buffer, 0, n);
					in.close();
					// The body is decoded as UTF-8, whatever charset the server names.
					handler.obtainMessage(10, out.toString("UTF-8")).sendToTarget();
				} catch (Exception e) {
					NtLog.e_logic("doGet failed", url, e.toString());
					handler.obtainMessage(20, e.toString()).sendToTarget();
				} finally {
					// Runs on every path, including the non-200 return, so no connection is left
					// open.
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}
}
