package com.altero.pugpig.datasource;

import android.graphics.Bitmap;

public interface DocumentImageStore {

    /** The page's image, or null when it has none. */
    Bitmap imageForPageNumber(int pageNumber);
}
