/*
 * Stand-in for android.net.http.AndroidHttpClient, which later SDKs (and the SDK 35 android-all
 * jar) no longer have: a thin class over Apache httpclient 4.0.3 with only the members the app
 * calls. Like the platform class it sends the given User-Agent, times out after 20 seconds and
 * does not follow redirects.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Unlike the platform class's thread-safe connection pool, DefaultHttpClient's default manager
 * here keeps a single connection.
 */
public final class AndroidHttpClient {

	private static final int TIMEOUT_MS = 20 * 1000;

	private final DefaultHttpClient delegate;

	private AndroidHttpClient(HttpParams params) {
		delegate = new DefaultHttpClient(params);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(params);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/** Releases the connections; the client cannot be used afterwards. */
	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
