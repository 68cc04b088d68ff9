/*
 * A plain ListView subclass that only forwards the XML-inflation constructor, so layouts can name
 * it as a view.
 */
package com.telmezo.lib.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a paged adapter (only the first page is loaded for now).
 */
public class PaginatedListView extends ListView {
	public PaginatedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
