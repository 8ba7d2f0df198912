package com.altero.pugpig.products;

import android.app.Activity;

public class DocumentViewController extends Activity {
}
