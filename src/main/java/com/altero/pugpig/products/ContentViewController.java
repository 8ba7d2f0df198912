/*
 * Base activity that maps the Android lifecycle onto hook methods for subclasses. Creation
 * inflates the given layout, wires the scrapbook button and calls viewDidLoad; resume calls
 * becomeScreen; destruction calls viewDidUnload; back calls closeViewController. Most view
 * accessors look up fixed ids in that layout and return null when the layout lacks them. The page
 * control's orientation is kept in step on configuration changes, and page lookups by URL search
 * the data source linearly.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

public abstract class ContentViewController extends Activity {

    protected boolean canZoomPages = true;
    protected boolean spreadMode;
    protected int activeOrientation;
    protected String themePrefix;
    /**
     * Layout resource inflated in onCreate; it must contain the ids that init and the accessors
     * below look up.
     */
    private final int layoutId;
    private final SearchControl searchControl = new SearchControl();
    private AppDelegate appDelegate;
    private URL currentPageURL;

    public ContentViewController(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which looks up its scrapbook button.
        setContentView(layoutId);
        init();
        // Runs after init, so the button is already wired when subclasses set up.
        viewDidLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one.
        becomeScreen();
    }

    @Override
    protected void onDestroy() {
        // The hook runs before the platform teardown in super.onDestroy.
        viewDidUnload();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling; subclasses change what back does by overriding
        // closeViewController.
        closeViewController();
    }

    /**
     * Android calls this only for changes the activity declares it handles itself; otherwise the
     * activity is recreated and onCreate runs again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old orientation must be read before updating, because the hook receives the
        // orientation it rotated from.
        int previous = pageControl().activeOrientation();
        pageControl().updateActiveOrientation();
        didRotateFromInterfaceOrientation(previous);
    }

    public void init() {
        findViewById(R.id.scrapbook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true asks for confirmation before the page is scrapbooked.
                scrapbookPage(true);
            }
        });
    }

    public void viewDidLoad() {
    }

    public void viewDidUnload() {
    }

    protected abstract void becomeScreen();

    void closeViewController() {
        finish();
    }

    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
    }

    public abstract void actionSheetClickedButtonAtIndex(CharSequence[] actionSheet, int buttonIndex);

    public abstract boolean documentDidClickLink(PagedDocControl paged, URL link);

    public void documentDidExecuteCommand(PagedDocControl paged, URL commandUrl) {
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
    }

    abstract boolean scrapbookPage(boolean needsConfirmation);

    public abstract boolean showScrapbookIcon();

    void refreshToolbarIcons() {
        // GONE also frees the button's space in the layout.
        findViewById(R.id.scrapbook_button).setVisibility(showScrapbookIcon() ? View.VISIBLE : View.GONE);
    }

    AlertDialog createActionSheet(final CharSequence[] items) {
        return new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped item's index into items, so a subclass can tell sheets apart
                // by the array it receives.
                actionSheetClickedButtonAtIndex(items, which);
            }
        }).create();
    }

    Context getContext() {
        return this;
    }

    AppDelegate appDelegate() {
        // Null until setAppDelegate has been called.
        return appDelegate;
    }

    void setAppDelegate(AppDelegate appDelegate) {
        this.appDelegate = appDelegate;
    }

    View view() {
        return findViewById(R.id.content_view);
    }

    ViewGroup containerView() {
        return findViewById(R.id.container);
    }

    ImageView backgroundImage() {
        return findViewById(R.id.background_image);
    }

    View documentActionsView() {
        return findViewById(R.id.document_actions);
    }

    PagedDocControl pageControl() {
        return findViewById(R.id.page_control);
    }

    PagedDocControl thumbnailControl() {
        // This base class has no thumbnail control and returns null.
        return null;
    }

    SearchControl searchControl() {
        return searchControl;
    }

    void setTableOfContentsForDocument(Document document) {
    }

    void openDataSource(DocumentExtendedDataSource dataSource, KGFilteredImageStore imageStore, Object paneManager) {
        // Forwarding to the page control rebuilds its thumbnail strip for the new source.
        pageControl().setDataSource(dataSource, imageStore, paneManager);
    }

    void returnToThumbnailView() {
        // Leaves full-page view, asking for animation.
        pageControl().setFullPageMode(false, true);
    }

    URL currentPageURL() {
        return currentPageURL;
    }

    void setCurrentPageURL(URL url) {
        currentPageURL = url;
    }

    String stringFromOrientation(int orientation) {
        // Anything other than landscape, including an undefined orientation, is reported as
        // portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource ds) {
        ArrayList<Integer> pages = new ArrayList<>();
        String text = url.toString();
        // Walks from the last page down, so matches come out in descending order: if pages 0 and 2
        // match, the result is [2, 0].
        for (int i = ds.numberOfPages() - 1; i >= 0; i--) {
            // A page matches by its own URL or by either orientation alternate; String.valueOf
            // turns a missing link into the text null, which never equals a URL's text.
            if (text.equals(String.valueOf(ds.urlForPageNumber(i)))
                    || text.equals(String.valueOf(ds.linkForPageNumber(i, "alternate/portrait")))
                    || text.equals(String.valueOf(ds.linkForPageNumber(i, "alternate/landscape"))))
                pages.add(i);
        }
        return pages;
    }
}
