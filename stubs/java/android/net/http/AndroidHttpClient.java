/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android platform and is served by
 * no registry: newInstance(userAgent) hands on to Apache httpclient, sending the given user agent.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	private AndroidHttpClient() {}

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		// Only the user agent is set here. The platform's newInstance also sets timeouts and turns
		// off redirect following.
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}
