// Stands in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultUriDataSource: an HTTP GET of the URI
// (HttpURLConnection) with the given user agent.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource implements DataSource {
	private final String _userAgent;
	private HttpURLConnection _connection;
	private InputStream _in;

	// The transfer listener is unused here (callers pass null)
	public DefaultUriDataSource(Context context, Object listener, String userAgent, boolean allowCrossProtocolRedirects) {
		_userAgent = userAgent;
	}

	@Override
	public long open(Uri uri) throws IOException {
		// Only HTTP and HTTPS URIs work here, while DefaultUriDataSource also reads files, assets
		// and content URIs; allowCrossProtocolRedirects is ignored.
		_connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		_connection.setRequestProperty("User-Agent", _userAgent);
		int status = _connection.getResponseCode();
		if(status != HttpURLConnection.HTTP_OK) throw new IOException("Response code: " + status);
		_in = _connection.getInputStream();
		return _connection.getContentLength();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return _in.read(buffer, offset, length);
	}

	@Override
	public void close() {
		if(_connection != null) _connection.disconnect();
	}
}
