package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScrapbookingViewControllerTest {

    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scrapbook.xml");

    private ActivityController<ScrapbookingViewController> launch(String feed) throws Exception {
        Start.install(new File("stubs/sample/scrapbook/scrapbook.xml"));
        if (feed != null)
            Files.write(file.toPath(), feed.getBytes());
        return Robolectric.buildActivity(ScrapbookingViewController.class).setup();
    }

    private static String pages(DocumentDataSource pages) {
        String names = "";
        for (int i = 0; i < pages.numberOfPages(); i++)
            names += pages.urlForPageNumber(i).getPath().replaceAll(".*/", " ");
        return names;
    }

    private static String title(ScrapbookingViewController screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.containerView().getChildAt(0)).getText().toString();
    }

    @Test
    public void launchShowsTheOrientationsPagesAtFullPage() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        PagedDocControl pages = screen.pageControl();
        assertEquals(" letters.html crossword.html cover-p.html", pages(pages.dataSource()));
        assertTrue(pages.isFullPageMode() && pages.coverView().getDrawable() != null);
        assertEquals(pages.dataSource().urlForPageNumber(0).toString(), shadowOf(pages.innerPagedDocControlEx()).getLastLoadedUrl());
        assertEquals("Letters", title(screen));
        assertTrue(pages.paneManager instanceof VariablePanePartitioning && pages.showAllPanes);
        assertEquals(" letters.html cover-l.html", pages(screen.searchControl().dataSource()));
    }

    @Test
    public void anEmptyScrapbookShowsNoScrapbookButton() throws Exception {
        assertEquals(View.GONE, launch("").get().findViewById(R.id.scrapbook_button).getVisibility());
    }

    @Test
    public void removingAPageRemovesItsTwinToo() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        screen.pageControl().setPageNumber(2);
        screen.findViewById(R.id.scrapbook_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(" letters.html crossword.html", pages(new Scrapbook(file).dataSource()));
        assertEquals(" letters.html crossword.html", pages(screen.pageControl().dataSource()));
    }

    @Test
    public void backLeavesFullPageThenClosesTheScreen() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        screen.onBackPressed();
        assertFalse(screen.pageControl().isFullPageMode() || screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rotatingReopensOnTheTwinOfThePage() throws Exception {
        ActivityController<ScrapbookingViewController> controller = launch(null);
        PagedDocControl pages = controller.get().pageControl();
        pages.setPageNumber(2);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals("Cover story, wide", title(controller.get()));
        assertEquals(" letters.html cover-l.html", pages(pages.dataSource()));
    }

    @Test
    public void tappingAThumbnailSelectsItThenOpensIt() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        screen.onBackPressed();
        View thumbnail = ((ViewGroup) ((ViewGroup) screen.pageControl().getChildAt(1)).getChildAt(0)).getChildAt(1);
        thumbnail.performClick();
        assertEquals("Crossword", title(screen));
        assertFalse(screen.pageControl().isFullPageMode());
        thumbnail.performClick();
        assertTrue(screen.pageControl().isFullPageMode() && screen.pageControl().pageNumber() == 1);
    }

    @Test
    public void commandLinksAreHandledAndOthersLeftToTheWebView() throws Exception {
        WebView web = launch(null).get().pageControl().innerPagedDocControlEx();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pugpig://browseProductList"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
    }

    @Test
    public void theMajorityPaneModelPicksThePaneManagerAndATieGoesToHorizontal() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        String[][] votes = {{"HORIZONTAL", "vertical"}, {"vertical", "horizontal", "Vertical"}, {"grid"}};
        Class[] managers = {VariablePanePartitioning.class, VerticalVariablePanePartitioning.class, SinglePanePartitioning.class};
        for (int vote = 0; vote < votes.length; vote++) {
            String feed = "";
            for (String paneModel : votes[vote])
                feed += "<entry><content src='" + paneModel + "'/><category scheme='http://schema.pugpig.com/pane_model' term='" + paneModel + "'/></entry>";
            Files.write(file.toPath(), ("<feed>" + feed + "</feed>").getBytes());
            screen.openScrapbook(new Scrapbook(file));
            assertEquals(managers[vote], screen.pageControl().paneManager.getClass());
            assertEquals(vote == 0, screen.pageControl().showAllPanes);
        }
    }
}
