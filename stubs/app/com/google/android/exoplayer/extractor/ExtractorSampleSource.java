// Stands in for ExoPlayer r1's com.google.android.exoplayer.extractor.ExtractorSampleSource: reads the stream of a URI
// through its DataSource (nothing is extracted).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

import java.io.IOException;

public class ExtractorSampleSource {
	private final Uri _uri;
	private final DataSource _dataSource;
	private final DefaultAllocator _allocator;

	/**
	 * requestedBufferSize is ignored here, while the library's source uses it to bound how much it
	 * buffers.
	 */
	public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator, int requestedBufferSize) {
		_uri = uri;
		_dataSource = dataSource;
		_allocator = allocator;
	}

	/**
	 * Reads the whole stream and returns its size in bytes.
	 */
	public long load() throws IOException {
		byte[] buffer = new byte[_allocator.getIndividualAllocationLength()];
		long total = 0;
		int count;
		_dataSource.open(_uri);
		try {
			while((count = _dataSource.read(buffer, 0, buffer.length)) != -1) total += count;
		} finally {
			_dataSource.close();
		}
		return total;
	}
}
