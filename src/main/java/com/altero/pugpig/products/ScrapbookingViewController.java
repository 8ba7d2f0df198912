/*
 * Shows the saved scrapbook as a paged document and lets the user remove pages from it.
 * openScrapbook is the hub: it wraps the scrapbook's data source in an orientation filter, picks a
 * pane manager from the pages' declared pane models, opens the result in the page control and
 * resets the search source. viewDidLoad builds the details view and then opens the scrapbook; page
 * removal and rotation both reopen it. The spreadMode flag is shared state: filteredDataSource
 * clears it, its filter predicate sets it, and dataSourceForSearchControl reads it.
 */
package com.altero.pugpig.products;

import android.content.res.Configuration;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ScrapbookingViewController extends ContentViewController {

    /**
     * Set by openScrapbook before the details view exists, so viewDidLoad can open it later.
     */
    private Scrapbook _currentScrapbook;
    private PPScrapbookDetailsView _scrapbookDetailsView;
    /**
     * Built lazily by dataSourceForSearchControl; must be set back to null whenever the
     * scrapbook's pages change.
     */
    private DocumentExtendedDataSource cachedSearchDataSource;


    public ScrapbookingViewController() {
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layoutId) {
        super(layoutId);
    }

    private Scrapbook currentScrapbook() {
        return _currentScrapbook;
    }


    /**
     * True for a missing scrapbook, a missing data source or zero pages; showScrapbookIcon returns
     * the opposite.
     */
    private boolean isScrapbookEmpty() {
        return currentScrapbook() == null || currentScrapbook().dataSource() == null || currentScrapbook().dataSource().numberOfPages() == 0;
    }

    private Class paneManagerForScrapbook(Scrapbook scrapbook) {

        // Determine the predominant pane manager within the scrapbook
        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
        // Maps the predominant model to a partitioning class; Scrolling, and any other value,
        // falls back to SinglePanePartitioning.
        if (paneModel == PPPaneModel.Horizontal)
            return VariablePanePartitioning.class;
        if (paneModel == PPPaneModel.Vertical)
            return VerticalVariablePanePartitioning.class;
        return SinglePanePartitioning.class;
    }

    private PPPaneModel paneModelForDataSource(DocumentDataSource source) {
        int horizontalCount = 0, verticalCount = 0;

        // Walks every page, so cost grows with scrapbook size; the source must be a
        // DocumentExtendedDataSource or the cast fails.
        for (int i = 0; i < source.numberOfPages(); i++) {
            PPPaneModel paneModel = paneModelForPage(i, (DocumentExtendedDataSource)source);

            if (paneModel == PPPaneModel.Horizontal) {
                horizontalCount++;
            }
            else if (paneModel == PPPaneModel.Vertical) {
                verticalCount++;
            }
        }

        // Vertical wins only with a strict majority: 1 horizontal and 2 vertical gives Vertical, 3
        // and 3 gives Horizontal, and 0 and 0 gives Scrolling.
        if (verticalCount > horizontalCount)
            return PPPaneModel.Vertical;
        if (horizontalCount > 0)
            return PPPaneModel.Horizontal;
        return PPPaneModel.Scrolling;
    }

    private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource dataSource) {

        String paneModel = null;
        ArrayList paneModels = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");

        // Only the first value of the pane_model property counts; later values are ignored.
        if (paneModels != null && paneModels.size() != 0)
            paneModel = (String)paneModels.get(0);
        PPPaneModel paneModelEnum = PPPaneModel.Scrolling;

        if (paneModel != null) {
            // Compared upper-cased with Locale.ROOT so "horizontal" and "Horizontal" both match; a
            // missing or unrecognised value stays Scrolling.
            if (paneModel.toUpperCase(Locale.ROOT).equals("HORIZONTAL")) {
                paneModelEnum = PPPaneModel.Horizontal;
            }
            else if (paneModel.toUpperCase(Locale.ROOT).equals("VERTICAL")) {
                paneModelEnum = PPPaneModel.Vertical;
            }
        }

        return paneModelEnum;
    }


    private PPScrapbookDetailsView scrapbookDetailsView() {
        return _scrapbookDetailsView;
    }


    private boolean showAllPanesForScrapbook(Scrapbook scrapbook) {

        // Determine the predominant pane manager within the scrapbook
        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
        // Recounts every page just as paneManagerForScrapbook does; all panes are shown only for a
        // predominantly horizontal scrapbook.
        return paneModel == PPPaneModel.Horizontal;
    }

    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheet, int buttonIndex) {

        // Only button 0, the remove action, does anything; other indices are ignored.
        if (buttonIndex == 0) {
            pageControl().setFullPageMode(false, true);

            URL pageUrl = pageControl().dataSource().urlForPageNumber(pageControl().pageNumber());

            // Looks up related page numbers in the unfiltered scrapbook source, so the current
            // page and its other-orientation counterparts are all removed together.
            ArrayList<Integer> otherPages = orientationRelatedPageNumbersForURL(pageUrl, _currentScrapbook.dataSource());

            for (Integer index : otherPages) {
                appDelegate().scrapbook().removePageAtIndex(index);
            }

            if (canZoomPages) {
                pageControl().setFullPageMode(false, true);
            }
            else if (thumbnailControl() != null) {
                thumbnailControl().setHidden(true);
            }

            // Without this, search would keep indexing the pages that were just removed.
            cachedSearchDataSource = null; // It needs the data source again, which needs a reload

            // Reopening rebuilds the filtered source and page control from the updated scrapbook.
            openScrapbook(currentScrapbook());
        }
    }

    @Override
    protected void becomeScreen() {
    }

    @Override
    void closeViewController() {

        // Pop-out a level if partitioned pane mode is entered within scrapbooking
        if (!canZoomPages && pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        }
        else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode()) {
            returnToThumbnailView();
        }
        else if (appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
            finish(); // Scrapbooking was called from the DocumentViewController
        }
        else {
            super.closeViewController();
        }
    }

    protected DocumentExtendedDataSource dataSourceForSearchControl() {

        // Cached after the first call so search keeps one source until it is cleared.
        if (cachedSearchDataSource == null) {

            cachedSearchDataSource = _currentScrapbook.dataSource();

            // Need to apply a filter if the scrapbook contains two different orientations
            if (spreadMode) {
                cachedSearchDataSource = filteredDataSource(_currentScrapbook.dataSource(), Configuration.ORIENTATION_LANDSCAPE);
            }
        }

        return cachedSearchDataSource;
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {

        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        if (spreadMode && pageControl() != null) {

            // Posted so it runs after the view has finished rotating and the page control reports
            // its new orientation.
            view().post(new Runnable() {
                @Override
                public void run() {

                    if (pageControl() != null) {
                        // Only reacts when the page control's orientation differs from the one
                        // recorded by the last openScrapbook.
                        if (pageControl().activeOrientation() != activeOrientation) {

                            int pageNumber = pageControl().pageNumber();
                            DocumentExtendedDataSource ds = pageControl().dataSource();

                            if (ds != null) {

                                // Follows the current page's "alternate/<orientation>" link so the
                                // same content stays in view after rotation.
                                URL alternateUrl = ds.linkForPageNumber(pageNumber, PPStringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())));

                                setCurrentPageURL(alternateUrl);

                                // openScrapbook selects the page at this URL; true leaves
                                // full-page mode as it is.
                                openScrapbook(_currentScrapbook, true);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl paged, URL link) {
        return false;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl paged, URL commandUrl) {

        // The product list command is swallowed here; every other command goes to the base class.
        if (commandUrl.getHost().equals("browseProductList")) {
            // Ignore if this is present
        }
        else {
            super.documentDidExecuteCommand(paged, commandUrl);
        }
    }


    protected KGFilteredDataSource filteredDataSource(DocumentExtendedDataSource dataSource, int orientation) {

        final String orientationString = stringFromOrientation(orientation);
        // Cleared before filtering; the predicate sets it again when it sees any page with an
        // orientation property.
        spreadMode = false; // Reset orientation filtering

        return new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource ds, int pageNumber) {
                // If this page is part of the scrapbook it will have an "http://schema.pugpig.com/orientation" property.  If that exists
                // it must be equal to the passed in orientation
                String pageOrientation = null;
                ArrayList pageOrientationArray = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/orientation");
                if (pageOrientationArray != null && pageOrientationArray.size() > 0)
                    pageOrientation = (String)pageOrientationArray.get(0);

                if (pageOrientation != null) {
                    spreadMode = true; // Scrapbook contains multiple orientations
                }
                // Pages without an orientation pass in every orientation; tagged pages pass only
                // if their first orientation value equals the requested one.
                return pageOrientation == null || pageOrientation.equals(orientationString);
            }
        });
    }

    @Override
    public void init() {
        super.init();
        // The prefix selects the "Scrapbook." theme keys for this screen.
        themePrefix = "Scrapbook";
        PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);

        // Notifications from any object other than the page control are passed to the base class
        // only.
        if (object == pageControl()) {
            switch (keyPath) {
                case "thumbPageNumber":
                    scrapbookDetailsView().updateDescriptionsAsync();
                    break;
                case "pageNumber":
                    if (pageControl().isFullPageMode()) {
                        pageControl().innerPagedDocControlEx();
                    }
                    break;
                case "fullPageMode":
                    // Skipped for an empty scrapbook, which has no inner page to prepare.
                    if (pageControl().isFullPageMode() && !isScrapbookEmpty()) {
                        pageControl().innerPagedDocControlEx();
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[]grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }


    public void openScrapbook(Scrapbook scrapbook) {
        openScrapbook(scrapbook, false);
    }


    protected void openScrapbook(Scrapbook scrapbook, boolean doNotUpdateFullPageMode) {
        // Stored before the view check so the scrapbook is kept even when the view is not yet
        // loaded.
        this._currentScrapbook = scrapbook;

        if (scrapbookDetailsView() == null) return;

        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());
        _scrapbookDetailsView.currentPageControl = pageControl();
        if (pageControl() != null) {

            // Set background if we haven't done so
            if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null) {
                pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
            }

            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);
                setTableOfContentsForDocument(null);

                // Recorded so didRotateFromInterfaceOrientation can tell whether the orientation
                // has changed since this open.
                activeOrientation = pageControl().activeOrientation();
                pageControl().setShowAllPanes(showAllPanesForScrapbook(scrapbook));
                Class paneClass = paneManagerForScrapbook(scrapbook);
                KGFilteredDataSource filteredDataSource = this.filteredDataSource(scrapbook.dataSource(), activeOrientation);
                KGFilteredImageStore filteredImageStore = new KGFilteredImageStore(scrapbook.imageStore(), filteredDataSource);
                // Reset before the new source is opened so the old page number is never applied to
                // a shorter filtered source.
                pageControl().setPageNumber(0); // Set page number to zero first
                openDataSource(filteredDataSource, filteredImageStore, scrapbook.paneManagerWithClass(paneClass));

                // Must come after openDataSource because it may create a new cached source using
                // the spreadMode flag the filter just set.
                searchControl().setDataSource(dataSourceForSearchControl());

                int pageNumber = 0;

                // Select URL if applicable
                int selectedPageIndex = -1;
                // pageNumberForURL returns -1 when the URL is not in the filtered pages; the page
                // then stays at 0.
                if (currentPageURL() != null && filteredDataSource != null) {
                    selectedPageIndex = filteredDataSource.pageNumberForURL(currentPageURL());
                }

                if (selectedPageIndex != -1) {
                    pageNumber = selectedPageIndex;
                }

                // Bounds check keeps an empty filtered source, or an out-of-range index, from
                // being applied.
                if (filteredDataSource != null && pageNumber >= 0 && filteredDataSource.numberOfPages() > pageNumber) {
                    pageControl().setPageNumber(pageNumber);
                }

                // Cleared so the requested URL is used for only one open.
                setCurrentPageURL(null);
            }

            if (!doNotUpdateFullPageMode) {
                pageControl().setFullPageMode(true);
            }
        }

        refreshToolbarIcons();
        _scrapbookDetailsView.updateDescriptionsAsync();
    }

    @Override
    boolean scrapbookPage(boolean needsConfirmation) {

        // With confirmation the user sees a one-button action sheet whose answer arrives in
        // actionSheetClickedButtonAtIndex; without it, removal happens at once.
        if (needsConfirmation) {
            CharSequence[] destructiveButtonList = {
                PPStringUtils.get(R.string.pugpig_scrapbooking_remove)
            };
            createActionSheet(destructiveButtonList).show();
        }
        else {
            actionSheetClickedButtonAtIndex(null, 0); // Fake that we clicked 0
        }

        // Returns true whether or not removal has happened yet.
        return true;
    }

    public boolean showScrapbookIcon() {

        return currentScrapbook() != null && currentScrapbook().dataSource() != null && currentScrapbook().dataSource().numberOfPages() > 0;
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        if (documentActionsView() != null) {
            documentActionsView().setVisibility(View.GONE);
        }

        setAppDelegate((AppDelegate)Application.delegate());
        PPTheme theme = PPTheme.currentTheme();

        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));
        int backgroundImageId = theme.imageForKey("Scrapbook.BackgroundImage");
        if (backgroundImageId != 0)
            backgroundImage().setImageResource(backgroundImageId);

        // The details view is sized to the parent of the container view.
        Rect bounds = PPViewUtils.getViewFrame((View)containerView().getParent());
        this._scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
        scrapbookDetailsView().initWithFrame(bounds);
        // 18: flexible width and height
        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18, 0);
        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        // The thumbnail strip spans 0.275 to 0.725 of the height, and the details view reserves
        // the area from 0.725 down so the two do not overlap.
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(0.725f);

        // Refreshed before openScrapbook, which records this orientation as activeOrientation.
        pageControl().updateActiveOrientation(); // May have been set earlier than the viewDidLoad
        openScrapbook(currentScrapbook());
    }

    @Override
    public void viewDidUnload() {

        // Destroyed and cleared before the base unload so a later openScrapbook returns early
        // until viewDidLoad builds it again.
        if (_scrapbookDetailsView != null) {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }

        super.viewDidUnload();
    }
}
