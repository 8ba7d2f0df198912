package com.altero.pugpig.products;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.altero.pugpig.net.DocumentManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Field shared = DocumentManager.class.getDeclaredField("sharedManager");
        shared.setAccessible(true);
        shared.set(null, null);
        server = Start.publisher("stubs/sample/publisher");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static boolean downloaded(String uuid) throws Exception {
        return Start.edition(uuid).exists() && Arrays.equals(Files.readAllBytes(Paths.get("stubs/sample/publisher", uuid + ".epub")), Files.readAllBytes(Start.edition(uuid).toPath()));
    }

    private static void network(int type) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void userRunDownloadsTheNamedEditionAndRecordsTheRefresh() throws Exception {
        assertTrue(Start.runJob("?editionID=summer"));
        assertTrue(downloaded("summer") && !Start.edition("spring").exists());
        assertTrue(settings.getAll().toString().contains("OPDSUpdated"));
    }

    @Test
    public void userRunWithoutEditionDownloadsTheFirst() throws Exception {
        assertTrue(Start.runJob("") && downloaded("spring"));
    }

    @Test
    public void pushRunDownloadsOnlyWhereTheSettingsAllowIt() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        settings.edit().putBoolean("allowWifiAutomaticDownloads", true).commit();
        assertTrue(Start.runJob("?triggered_by_push=true") && !Start.edition("spring").exists());
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(Start.runJob("?triggered_by_push=true") && downloaded("spring"));
        settings.edit().putBoolean("allowWifiAutomaticDownloads", false).putBoolean("allowMobileAutomaticDownloads", true).commit();
        assertTrue(Start.runJob("?triggered_by_push=true&editionID=summer") && !Start.edition("summer").exists());
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(Start.runJob("?triggered_by_push=true&editionID=summer") && downloaded("summer"));
    }

    @Test
    public void endsWithoutDownloadingWhatItCannotOrNeedNot() throws Exception {
        settings.edit().putString("activeEndpoint", settings.getString("activeEndpoint", "") + ".missing").commit();
        assertTrue(Start.runJob(""));
        assertFalse(settings.getAll().toString().contains("OPDSUpdated"));
        settings.edit().remove("activeEndpoint").commit();
        assertTrue(Start.runJob(""));
        tearDown();
        setUp();
        assertTrue(Start.runJob("?editionID=autumn") && Start.runJob("?editionID=winter"));
        assertFalse(Start.edition("autumn").exists() || Start.edition("spring").exists());
        assertTrue(Start.runJob("?editionID=spring"));
        Files.write(Start.edition("spring").toPath(), new byte[0]);
        assertTrue(Start.runJob("?editionID=spring") && Start.edition("spring").length() == 0);
    }
}
