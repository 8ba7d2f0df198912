package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentImageStore;

public class KGFilteredImageStore implements DocumentImageStore {

    private final DocumentImageStore store;
    private final KGFilteredDataSource filtered;

    public KGFilteredImageStore(DocumentImageStore store, KGFilteredDataSource filtered) {
        this.store = store;
        this.filtered = filtered;
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber) {
        return store.imageForPageNumber(filtered.sourcePageNumber(pageNumber));
    }
}
