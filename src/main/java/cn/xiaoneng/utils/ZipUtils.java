/*
 * Decodes and unzips server text in memory, in one pass.
 */
package cn.xiaoneng.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Zipped server texts (history, session scene) come as Base64 of GZIP'd UTF-8.
 */
public class ZipUtils {

	/**
	 * Returns the unzipped text, or null when the input is not Base64 of GZIP data.
	 */
	public static String uncompress(String zipped) {
		try {
			// Base64.DEFAULT accepts line breaks in the input. Bad Base64 throws
			// IllegalArgumentException, which is caught below.
			byte[] data = Base64.decode(zipped, Base64.DEFAULT);
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			// The whole output is held in memory before it is decoded as UTF-8.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
