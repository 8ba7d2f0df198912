/*
 * Custom view group that shows a document as a strip of page thumbnails, with a web view created
 * on demand for the full page. The thumbnail strip and cover image are laid out in a horizontal
 * band given as fractions of the height, while the web view takes the full height. Changes to the
 * page, the thumbnail selection and full-page mode are reported to the hosting
 * ContentViewController through observeValueForKeyPath, and links tapped in the web view go to it
 * too, so the view's context must be that activity.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.products.ContentViewController;
import com.altero.pugpig.util.Dictionary;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class PagedDocControl extends ViewGroup {

    /**
     * Lets URL objects be built for the custom pugpig: scheme, which would otherwise fail as an
     * unknown protocol; opening one throws.
     */
    private static final URLStreamHandler COMMANDS = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("A command is not opened");
        }
    };

    public Object paneManager;
    public boolean showAllPanes;
    private DocumentExtendedDataSource dataSource;
    private final ImageView coverView;
    private final HorizontalScrollView strip;
    private final LinearLayout thumbnails;
    private WebView webView;
    /**
     * Applied to thumbnails only when setDataSource builds them, so it must be set first to take
     * effect.
     */
    private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);
    /**
     * Fractions of the view height that bound the thumbnail band: 0 and 1 fill the whole view.
     */
    private float thumbnailTop = 0, thumbnailBottom = 1;
    /**
     * pageNumber is the page shown full size, and thumbPageNumber is the highlighted thumbnail;
     * both index the current data source.
     */
    private int pageNumber, thumbPageNumber, activeOrientation;
    private boolean fullPageMode;

    public PagedDocControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(coverView);
        thumbnails = new LinearLayout(context);
        strip = new HorizontalScrollView(context);
        strip.addView(thumbnails);
        addView(strip);
        // Records the starting orientation, so the first configuration change has a previous value
        // to report.
        updateActiveOrientation();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With a height of 1000 and a band from 0.7 to 1, the strip and cover occupy 700 to
            // 1000, while the web view spans 0 to 1000.
            int top = child == webView ? 0 : (int) (height * thumbnailTop);
            int bottom = child == webView ? height : (int) (height * thumbnailBottom);
            // Children are measured here with exact sizes, because layout needs measured children
            // and onMeasure is not overridden.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            child.layout(0, top, width, bottom);
        }
    }

    private void changed(String keyPath, Object value) {
        Dictionary change = new Dictionary();
        // Observers read the changed value under the key new.
        change.put("new", value);
        ((ContentViewController) getContext()).observeValueForKeyPath(keyPath, this, change, null);
    }

    public ImageView coverView() {
        return coverView;
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource, KGFilteredImageStore imageStore, Object paneManager) {
        this.dataSource = dataSource;
        this.paneManager = paneManager;
        // Old thumbnails are discarded, so calling again rebuilds the strip for the new source.
        thumbnails.removeAllViews();
        for (int i = 0; i < dataSource.numberOfPages(); i++) {
            final int page = i;
            ImageView thumbnail = new ImageView(getContext());
            thumbnail.setAdjustViewBounds(true);
            thumbnail.setPadding(6, 6, 6, 6);
            // Each bitmap is fetched here, one page at a time, on the calling thread; a null image
            // leaves the thumbnail empty.
            thumbnail.setImageBitmap(imageStore.imageForPageNumber(i));
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the highlighted thumbnail opens that page full size; a tap on any
                    // other thumbnail only moves the highlight.
                    if (page == thumbPageNumber) {
                        setPageNumber(page, true);
                        setFullPageMode(true, true);
                    }
                    else {
                        setThumbPageNumber(page);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Negated insets pull neighbours together: an inset of 6 gives a margin of -6,
            // overlapping the 6 pixels of padding on that side.
            params.setMargins(-pageSeparation.left, -pageSeparation.top, -pageSeparation.right, -pageSeparation.bottom);
            thumbnails.addView(thumbnail, params);
        }
    }

    public void setPageSeparation(EdgeInsets pageSeparation) {
        this.pageSeparation = pageSeparation;
    }

    public void setThumbnailPositionWithTop(float top, float bottom) {
        thumbnailTop = top;
        thumbnailBottom = bottom;
        // requestLayout makes onLayout place the band again.
        requestLayout();
    }

    public void setShowAllPanes(boolean showAllPanes) {
        this.showAllPanes = showAllPanes;
    }

    public void setHidden(boolean hidden) {
        // INVISIBLE keeps the control's space in its parent's layout.
        setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    public int activeOrientation() {
        return activeOrientation;
    }

    public void updateActiveOrientation() {
        // Reads the current resource configuration; a caller that needs the old value reads
        // activeOrientation first.
        activeOrientation = getResources().getConfiguration().orientation;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        setPageNumber(pageNumber, false);
    }

    public void setPageNumber(int pageNumber, boolean animated) {
        this.pageNumber = pageNumber;
        // Observers get pageNumber first, then the highlight moves and thumbPageNumber is
        // reported.
        changed("pageNumber", pageNumber);
        setThumbPageNumber(pageNumber);
    }

    public int thumbPageNumber() {
        return thumbPageNumber;
    }

    private void setThumbPageNumber(int thumbPageNumber) {
        this.thumbPageNumber = thumbPageNumber;
        // Only the selected thumbnail gets the highlight colour; the rest are cleared to 0, which
        // is transparent.
        for (int i = 0; i < thumbnails.getChildCount(); i++)
            thumbnails.getChildAt(i).setBackgroundColor(i == thumbPageNumber ? 0xFFFFC107 : 0);
        changed("thumbPageNumber", thumbPageNumber);
    }

    public boolean isFullPageMode() {
        return fullPageMode;
    }

    public void setFullPageMode(boolean fullPageMode) {
        setFullPageMode(fullPageMode, false);
    }

    public void setFullPageMode(boolean fullPageMode, boolean animated) {
        this.fullPageMode = fullPageMode;
        // Before the web view exists, only the flag changes and is reported.
        if (webView != null)
            webView.setVisibility(fullPageMode ? VISIBLE : GONE);
        changed("fullPageMode", fullPageMode);
    }

    public WebView innerPagedDocControlEx() {
        // The web view is built once and added last, so it draws above the strip and the cover.
        if (webView == null) {
            webView = new WebView(getContext());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    ContentViewController controller = (ContentViewController) getContext();
                    try {
                        // pugpig: links run as commands and are never loaded; returning true tells
                        // the web view the app handled them.
                        if (url.startsWith("pugpig:")) {
                            controller.documentDidExecuteCommand(PagedDocControl.this, new URL(null, url, COMMANDS));
                            return true;
                        }
                        // Other links go to the activity, whose return value decides whether the
                        // web view loads them itself.
                        return controller.documentDidClickLink(PagedDocControl.this, new URL(url));
                    }
                    catch (MalformedURLException error) {
                        // An unparsable link is left to the web view to handle.
                        return false;
                    }
                }
            });
            addView(webView);
        }
        // Needs a data source to be set; a page number past the end leaves the web view as it was.
        if (pageNumber < dataSource.numberOfPages()) {
            String url = dataSource.urlForPageNumber(pageNumber).toString();
            // Skips reloading when that page is already shown.
            if (!url.equals(webView.getUrl()))
                webView.loadUrl(url);
        }
        return webView;
    }
}
