/*
 * Robolectric tests that drive the download job and the scrapbook screen end to end. Before each
 * test the static DocumentManager instance is reset by reflection and a local publisher server is
 * started on stubs/sample/publisher, with Start.publisher pointing the activeEndpoint setting at
 * it; the server is stopped after. Download tests call Start.runJob with query strings and compare
 * the files written under editions/ with the served .epub files. Screen tests install the sample
 * scrapbook, launch ScrapbookingViewController and inspect the paged control, its data sources,
 * the title view, the scrapbook dialog and the web view client.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The app's default preferences; tests write download options and activeEndpoint here for the
     * job and screen to read.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The scrapbook path that Start.install renames the copied sample to, and that launch
     * overwrites when given a feed.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scrapbook.xml");

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Resets the static sharedManager field to null before each test so no manager from an
        // earlier test carries over.
        Field shared = DocumentManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        shared.set(null, null);
        // Runs after the reset; it also writes activeEndpoint, so every test starts pointed at
        // this server's port.
        server = Start.publisher("stubs/sample/publisher");
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Files.mismatch gives -1 only for identical contents, so this checks the served file was
     * copied byte for byte; if the edition file is missing it throws NoSuchFileException rather
     * than returning false.
     */
    private static boolean downloaded(String uuid) throws Exception {
        return Files.mismatch(Paths.get("stubs/sample/publisher", uuid + ".epub"), Start.edition(uuid).toPath()) == -1;
    }

    /**
     * Makes the shadow ConnectivityManager report a connected active network of the given type, so
     * a push-triggered job sees wifi or mobile as the test needs.
     */
    private static void network(int type) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * A null feed keeps the installed sample scrapbook; any other string replaces scrapbook.xml,
     * so "" gives an empty file. setup() takes the activity through creation to resumed and
     * visible.
     */
    private ActivityController<ScrapbookingViewController> launch(String feed) throws Exception {
        Start.install(new File("stubs/sample/scrapbook/scrapbook.xml"));
        if (feed != null)
            Files.write(file.toPath(), feed.getBytes());
        return Robolectric.buildActivity(ScrapbookingViewController.class).setup();
    }

    /**
     * replaceAll swaps everything up to the last slash for a space, so /a/letters.html becomes "
     * letters.html" and two pages give " letters.html crossword.html".
     */
    private static String pages(DocumentDataSource pages) {
        String names = "";
        for (int i = 0; i < pages.numberOfPages(); i++)
            names += pages.urlForPageNumber(i).getPath().replaceAll(".*/", " ");
        return names;
    }

    /**
     * Runs queued main-looper work first so the title view shows the state after the latest
     * change.
     */
    private static String title(ScrapbookingViewController screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.containerView().getChildAt(0)).getText().toString();
    }

    @Test
    public void userRunsDownloadTheNamedEditionOrElseTheFirst() throws Exception {
        // Only the edition named in the query is fetched; spring must still be absent.
        assertTrue(Start.runJob("?editionID=summer"));
        assertTrue(downloaded("summer") && !Start.edition("spring").exists());
        // Checked in the whole dump of settings, so OPDSUpdated may appear as a key or a value.
        assertTrue(settings.getAll().toString().contains("OPDSUpdated"));
        // With no editionID the job fetches spring, the edition the test name calls the first.
        assertTrue(Start.runJob("") && downloaded("spring"));
    }

    @Test
    public void pushRunDownloadsOnlyWhereTheSettingsAllowIt() throws Exception {
        // With only wifi downloads allowed, the first push run must end without fetching until
        // network() makes wifi the active connection.
        settings.edit().putBoolean("allowWifiAutomaticDownloads", true).commit();
        assertTrue(Start.runJob("?triggered_by_push=true") && !Start.edition("spring").exists());
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(Start.runJob("?triggered_by_push=true") && downloaded("spring"));
        // Swapping the allowance to mobile and the network to mobile checks the other setting,
        // here with a named edition.
        settings.edit().putBoolean("allowWifiAutomaticDownloads", false).putBoolean("allowMobileAutomaticDownloads", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(Start.runJob("?triggered_by_push=true&editionID=summer") && downloaded("summer"));
    }

    @Test
    public void endsWithoutDownloadingWhatItCannotOrNeedNot() throws Exception {
        // Both jobs must end even though neither autumn nor winter ends up on disk, and neither
        // run fetches spring instead.
        assertTrue(Start.runJob("?editionID=autumn") && Start.runJob("?editionID=winter"));
        assertFalse(Start.edition("autumn").exists() || Start.edition("spring").exists());
        assertTrue(Start.runJob("?editionID=spring"));
        // Truncating spring to zero bytes marks the file, so the next run proves an existing
        // edition is not fetched again.
        Files.write(Start.edition("spring").toPath(), new byte[0]);
        assertTrue(Start.runJob("?editionID=spring") && Start.edition("spring").length() == 0);
        // With no endpoint stored the job must still end and leave the file untouched.
        settings.edit().remove("activeEndpoint").commit();
        assertTrue(Start.runJob("") && Start.edition("spring").length() == 0);
        // An int stored where the job reads the endpoint must not keep the job from ending.
        assertTrue(settings.edit().putInt("activeEndpoint", 0).commit() && Start.runJob(""));
    }

    @Test
    public void launchShowsTheOrientationsPagesAtFullPage() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        PagedDocControl pages = screen.pageControl();
        // Three pages with the portrait cover last, while the search control below holds letters
        // and the landscape cover.
        assertEquals(" letters.html crossword.html cover-p.html", pages(pages.dataSource()));
        assertTrue(pages.isFullPageMode() && pages.coverView().getDrawable() != null);
        // The web view must have loaded the first page's URL.
        assertEquals(pages.dataSource().urlForPageNumber(0).toString(), shadowOf(pages.innerPagedDocControlEx()).getLastLoadedUrl());
        assertEquals("Letters", title(screen));
        assertTrue(pages.paneManager instanceof VariablePanePartitioning && pages.showAllPanes);
        assertEquals(" letters.html cover-l.html", pages(screen.searchControl().dataSource()));
    }

    @Test
    public void anEmptyScrapbookShowsNoScrapbookButton() throws Exception {
        ScrapbookingViewController screen = launch("").get();
        assertEquals(View.GONE, screen.findViewById(R.id.scrapbook_button).getVisibility());
    }

    @Test
    public void removingAPageRemovesItsTwinToo() throws Exception {
        Locale.setDefault(new Locale("tr"));
        ScrapbookingViewController screen = launch(null).get();
        // Page 2 is cover-p; clicking the scrapbook button opens a dialog whose first item is
        // clicked.
        screen.pageControl().setPageNumber(2);
        screen.findViewById(R.id.scrapbook_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A fresh Scrapbook read from the file checks the removal was saved, not just shown.
        assertEquals(" letters.html crossword.html", pages(new Scrapbook(file).dataSource()));
        assertEquals(" letters.html crossword.html", pages(screen.pageControl().dataSource()));
        // After removal the control switches to vertical partitioning with showAllPanes off.
        assertTrue(screen.pageControl().paneManager instanceof VerticalVariablePanePartitioning && !screen.pageControl().showAllPanes);
    }

    @Test
    public void backLeavesFullPageThenClosesTheScreen() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        // The first back press only leaves full-page mode; the second finishes the activity.
        screen.onBackPressed();
        assertFalse(screen.pageControl().isFullPageMode() || screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rotatingReopensOnTheTwinOfThePage() throws Exception {
        ActivityController<ScrapbookingViewController> controller = launch(null);
        PagedDocControl pages = controller.get().pageControl();
        // Page 2 is cover-p, whose landscape twin is cover-l.
        pages.setPageNumber(2);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("Cover story, wide", title(controller.get()));
        // This reads the data source of the control obtained before the configuration change.
        assertEquals(" letters.html cover-l.html", pages(pages.dataSource()));
    }

    @Test
    public void tappingAThumbnailSelectsItThenOpensIt() throws Exception {
        ScrapbookingViewController screen = launch(null).get();
        screen.onBackPressed();
        // The thumbnail is the second child of the first child of the control's second child;
        // clicking it maps to page 1.
        View thumbnail = ((ViewGroup) ((ViewGroup) screen.pageControl().getChildAt(1)).getChildAt(0)).getChildAt(1);
        // A first click only selects: the title changes to Crossword but full-page mode stays off.
        thumbnail.performClick();
        assertEquals("Crossword", title(screen));
        assertFalse(screen.pageControl().isFullPageMode());
        // A second click on the selected thumbnail opens it full page at page 1.
        thumbnail.performClick();
        assertTrue(screen.pageControl().isFullPageMode() && screen.pageControl().pageNumber() == 1);
    }

    @Test
    public void commandLinksAreHandledAndOthersLeftToTheWebView() throws Exception {
        WebView web = launch(null).get().pageControl().innerPagedDocControlEx();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pugpig://browseProductList"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
    }
}
