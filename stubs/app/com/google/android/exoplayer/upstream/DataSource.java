// Stands in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSource: a readable source of bytes.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * open takes a Uri here, while ExoPlayer r1's DataSource takes a DataSpec.
 */
public interface DataSource {
	/** Opens the URI; returns the length in bytes, or -1 when unknown. */
	long open(Uri uri) throws IOException;

	/** Reads up to length bytes; -1 at the end of the stream. */
	int read(byte[] buffer, int offset, int length) throws IOException;

	void close() throws IOException;
}
