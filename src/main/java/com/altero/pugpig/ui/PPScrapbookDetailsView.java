/*
 * Text view that shows the title of the scrapbook page selected in a page control's thumbnail
 * strip. The caller sets currentPageControl and the scrapbook, then calls updateDescriptionsAsync
 * when the selection changes. The text is drawn shifted down past the reserved thumbnail area.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.scrapbooking.Scrapbook;

public class PPScrapbookDetailsView extends TextView {

    /**
     * Must be set, with a KGFilteredDataSource as its data source, before any title update runs.
     */
    public PagedDocControl currentPageControl;
    private Scrapbook scrapbook;
    private float reservedTop;

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public void initWithFrame(Rect frame) {
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        this.scrapbook = scrapbook;
    }

    public void setReservedThumbnailAreaWithTop(float top) {
        reservedTop = top;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // reservedTop is a fraction of the height: with a height of 400 and a top of 0.25, the
        // text moves down 100 pixels.
        canvas.translate(0, getHeight() * reservedTop);
        super.onDraw(canvas);
    }

    public void updateDescriptionsAsync() {
        // post queues the update on the UI thread, so this may be called from any thread.
        post(new Runnable() {
            @Override
            public void run() {
                setText(currentTitle());
            }
        });
    }

    private String currentTitle() {
        KGFilteredDataSource pages = (KGFilteredDataSource) currentPageControl.dataSource();
        int page = currentPageControl.thumbPageNumber();
        // The thumbnail index is a filtered one, so it is mapped back to a scrapbook page; the
        // empty string covers a missing scrapbook or an index past the end.
        return scrapbook == null || page >= pages.numberOfPages() ? "" : scrapbook.dataSource().textForPageNumber(pages.sourcePageNumber(page), "title");
    }

    public void destroy() {
        ((ViewGroup) getParent()).removeView(this);
    }
}
