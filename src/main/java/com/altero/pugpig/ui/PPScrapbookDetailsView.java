package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.scrapbooking.Scrapbook;

/**
 * Shows the title of the page control's current thumbnail page below the thumbnails.
 */
public class PPScrapbookDetailsView extends ViewGroup {

    public PagedDocControl currentPageControl;
    private Scrapbook scrapbook;
    private TextView title;
    private float reservedTop;

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public void initWithFrame(Rect frame) {
        title = new TextView(getContext());
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(title);
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        this.scrapbook = scrapbook;
    }

    /** The details start at that fraction of the height, below the thumbnails. */
    public void setReservedThumbnailAreaWithTop(float top) {
        reservedTop = top;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = (int) ((b - t) * reservedTop);
        title.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t - top, MeasureSpec.EXACTLY));
        title.layout(0, top, r - l, b - t);
    }

    public void updateDescriptionsAsync() {
        post(new Runnable() {
            @Override
            public void run() {
                title.setText(currentTitle());
            }
        });
    }

    private String currentTitle() {
        DocumentDataSource pages = currentPageControl.dataSource();
        int page = currentPageControl.thumbPageNumber();
        if (scrapbook == null || pages == null || page >= pages.numberOfPages())
            return "";
        String url = pages.urlForPageNumber(page).toString();
        AtomFeedDataSource all = scrapbook.dataSource();
        for (int i = 0; i < all.numberOfPages(); i++) {
            if (url.equals(String.valueOf(all.urlForPageNumber(i))))
                return all.textForPageNumber(i, "title");
        }
        return "";
    }

    public void destroy() {
        ((ViewGroup) getParent()).removeView(this);
    }
}
