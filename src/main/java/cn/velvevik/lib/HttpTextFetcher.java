/*
 * Downloads a URL's response body as text, one line at a time.
 */
package cn.velvevik.lib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTextFetcher {
	private URL url = null;
	
	public HttpTextFetcher() {
	}
	
	/**
	 * Each line is followed by "\r\n" whatever the server sent, so "57\n" comes back as "57\r\n".
	 * Any exception while parsing the URL, connecting or reading returns null. The reader is
	 * closed in finally either way. Bytes are decoded with the platform default charset.
	 */
	public String fetchText(String URLSTR) {
		String data;
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		
		try {
			url = new URL(URLSTR);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			do {
				data = reader.readLine();
				if (data == null)
					break;
				builder.append(data);
				builder.append("\r\n");
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}
}
