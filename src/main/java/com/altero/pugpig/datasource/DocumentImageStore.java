package com.altero.pugpig.datasource;

import android.graphics.Bitmap;

public interface DocumentImageStore {

    Bitmap imageForPageNumber(int pageNumber);
}
