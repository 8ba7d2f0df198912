package com.altero.pugpig.products;

import android.app.Activity;

/**
 * The document viewer. Only its type is used by this part of the app.
 */
public class DocumentViewController extends Activity {
}
