package com.altero.pugpig.products;

import android.app.Activity;

// The document viewer, which is outside this part of the app: only its type is used here.
public class DocumentViewController extends Activity {
}
