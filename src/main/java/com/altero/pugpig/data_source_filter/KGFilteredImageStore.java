/*
 * Gives thumbnails by filtered page number: each index is mapped back to its source page through
 * the filtered data source, and the feed's image for that page is returned.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.AtomFeedDataSource;

public class KGFilteredImageStore {

    private final AtomFeedDataSource store;
    private final KGFilteredDataSource filtered;

    public KGFilteredImageStore(AtomFeedDataSource store, KGFilteredDataSource filtered) {
        this.store = store;
        this.filtered = filtered;
    }

    public Bitmap imageForPageNumber(int pageNumber) {
        return store.imageForPageNumber(filtered.sourcePageNumber(pageNumber));
    }
}
