/*
 * Robolectric tests of MainActivity. Each test either stores an address through DBService or
 * leaves it unset, then builds the activity through create, start and resume. The tests check how
 * the WebView is set up, that the first start goes to the scanner, that a failed load shows the
 * bundled error page, and what the drawer items do. The helpers start and tap are how every test
 * drives the activity; tap clears pending intents first, so each call returns only the intent that
 * its own menu item started.
 */
package renlevan.magiesta.com;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import renlevan.magiesta.com.common.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ADDRESS = "http://user.host.example/";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A null address skips the store, which is how firstStartOpensScanner models a first launch
     * with nothing saved; setup() has already run create, start and resume when the activity is
     * returned.
     */
    private MainActivity start(String address) {
        if (address != null) {
            DBService.setAddress(app, address);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Because clearNextStartedActivities runs first, two taps in one test each get their own
     * intent rather than one left queued from before; null comes back if the item started nothing.
     */
    private Intent tap(MainActivity activity, int item) {
        shadowOf(activity).clearNextStartedActivities();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loadsStoredAddress() {
        WebView webView = start(ADDRESS).findViewById(R.id.browserWebView);

        assertEquals(ADDRESS, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertEquals(0xff000000, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void firstStartOpensScanner() {
        Intent next = shadowOf(start(null)).getNextStartedActivity();

        assertEquals(QRCodeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loadErrorShowsBundledPage() throws Exception {
        WebView webView = start(ADDRESS).findViewById(R.id.browserWebView);

        // -2 is the host lookup error code, the same one Start passes as
        // WebViewClient.ERROR_HOST_LOOKUP when run offline.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", ADDRESS);

        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        // Reading the asset itself makes the test fail if error.html leaves the assets or its
        // wording changes, not only if the loaded URL changes.
        try (InputStream page = app.getAssets().open("error.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("could not be loaded"));
        }
    }

    @Test
    public void drawerOpensScannerAndSettings() {
        MainActivity activity = start(ADDRESS);

        assertEquals(QRCodeActivity.class.getName(), tap(activity, R.id.nav_item_qr_code).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tap(activity, R.id.nav_item_settings).getComponent().getClassName());
    }

    @Test
    public void drawerClearRemovesAddressAndClosesDrawer() {
        MainActivity activity = start(ADDRESS);
        DrawerLayout drawer = activity.findViewById(R.id.activity_main);
        // Passing false opens the drawer without animation, so it is already open when the item is
        // tapped.
        drawer.openDrawer(Gravity.START, false);

        tap(activity, R.id.nav_item_clear);
        // Robolectric draws no frames: let the close animation's time pass, then one frame settle it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();

        assertNull(DBService.getAddress(app));
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void drawerCloseStartsExiter() {
        Intent exiter = tap(start(ADDRESS), R.id.nav_item_close);

        assertEquals(Exiter.class.getName(), exiter.getComponent().getClassName());
        // Masking with flags checks that all three are set while still letting the activity add
        // other flags.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        assertEquals(flags, exiter.getFlags() & flags);
    }
}
