// Stands in for ExoPlayer r1's com.google.android.exoplayer.upstream.DefaultAllocator: only its segment size.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {
	private final int _individualAllocationSize;

	public DefaultAllocator(int individualAllocationSize) {
		_individualAllocationSize = individualAllocationSize;
	}

	public int getIndividualAllocationLength() {
		return _individualAllocationSize;
	}
}
