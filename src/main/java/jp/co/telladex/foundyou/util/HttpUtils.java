/*
 * Builds the https Scheme on port 443, using SSLSocketFactory's default factory, that
 * ListDownloader registers.
 */
package jp.co.telladex.foundyou.util;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpUtils {

	/**
	 * HttpClientに登録するhttpsのScheme(443番ポート).
	 */
	public static Scheme getHttpsScheme() {
		return new Scheme("https", 443, SSLSocketFactory.getSocketFactory());
	}
}
