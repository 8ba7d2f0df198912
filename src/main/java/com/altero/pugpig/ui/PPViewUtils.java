/*
 * Converts a view's position into a frame, and adds a child at a frame using margin offsets.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;

public class PPViewUtils {

    public static Rect getViewFrame(View view) {
        // Passes left, top, width and height in that order; addSubview reads them back as x, y,
        // width and height.
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    public static void addSubview(ViewGroup parent, View child, Rect frame, int autoresizingMask, int index) {
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                (autoresizingMask & 2) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : frame.width,
                (autoresizingMask & 16) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : frame.height);
        params.setMargins(frame.x, frame.y, 0, 0);
        parent.addView(child, index, params);
    }
}
