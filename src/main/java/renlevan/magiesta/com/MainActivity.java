/*
 * Shows the stored address in a full-screen WebView with a navigation drawer for rescanning,
 * clearing, editing or closing. On creation it reads the address through DBService and opens the
 * QR scanner on top when none is stored. The scanner later brings up a fresh instance of this
 * screen that loads the new address. A failed page load swaps in a local error page. The static
 * info and error helpers are also used by DBService for logging.
 */
package renlevan.magiesta.com;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import renlevan.magiesta.com.common.R;

public class MainActivity extends AppCompatActivity {

    public static String URL_PARAM ="url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        error("####################");

        setContentView(R.layout.activity_main);

        String address = DBService.getAddress(this);

        info("Address: "+address);

        // The scanner opens on top but setup below still runs. Once a code is accepted, the
        // scanner's clear-top intent replaces this instance with a new one that reads the saved
        // address.
        if(address == null || address == ""){
            openQRCodeActivity();
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(new SlideMenuClickListener());
        }

        // Browser
        WebView myWebView = findViewById(R.id.browserWebView);

        // When a page fails to load, the view loads the bundled error page from the app's assets
        // instead.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("cccccccccccccccccc", "DDDDDDDDDDDDDDDDDDD");
                view.loadUrl("file:///android_asset/error.html");
            }
        };

        myWebView.setWebViewClient(webViewClient);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setPadding(0, 0, 0, 0);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(false);

        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setAppCacheEnabled(false);
        myWebView.getSettings().setAllowFileAccess(false);

        myWebView.setBackgroundColor(Color.BLACK);

        myWebView.loadUrl(address);
    }

    /**
     * Dispatches drawer taps by item id. Returning false means the tapped item is not shown as
     * selected.
     */
    class SlideMenuClickListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            MainActivity.error(" xxxxxxxxxxxxxxxxxxxxx "+ item.getTitle() + " | " + (item.getItemId() == R.id.nav_item_clear));

            if (item.getItemId() == R.id.nav_item_qr_code) {
                openQRCodeActivity();
            } else if ((item.getItemId() == R.id.nav_item_clear)) {
                // Clearing only removes the stored address; the current page stays on screen. The
                // next creation of this screen finds no address and opens the scanner. Only this
                // branch closes the drawer itself.
                DBService.setAddress(MainActivity.this, null);

                DrawerLayout drawerLayout = findViewById(R.id.activity_main);

                drawerLayout.closeDrawer(Gravity.START);
            }  else if ((item.getItemId() == R.id.nav_item_settings)) {
                openSettingsActivity();
            } else if ((item.getItemId() == R.id.nav_item_close)) {

                closeApp();

            }

            return false;
        }
    }

    /**
     * Info output to LogCat
     */
    public static void info(String info) {
        // Null text is logged as the word "null", under this class's simple name as tag.
        Log.i(MainActivity.class.getSimpleName(), info != null ? info : "null");
    }

    /**
     * Error output to LogCat
     */
    public static void error(String error) {
        Log.e(MainActivity.class.getSimpleName(), error != null ? error : "null");
    }

    private void openQRCodeActivity() {
        MainActivity.info("Open QR Code Activity");
        Intent qrCodeIntent = new Intent(this, QRCodeActivity.class);
        startActivity(qrCodeIntent);
    }

    private void openSettingsActivity() {
        MainActivity.info("Open SETTINGS Activity");
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }


    /**
     * The clear-task flags empty the task's back stack before Exiter starts and ends the process.
     * Exclude-from-recents keeps the closed app out of the recents list.
     */
    private void closeApp() {
        Intent exiterIntent = new Intent(this, Exiter.class);
        exiterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(exiterIntent);
    }

    // QR Code
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    SurfaceView cameraPreview;
    TextView txtResultView;
    /**
     * Request code that onRequestPermissionsResult compares against; QRCodeActivity uses the same
     * value, 1001.
     */
    final int RequestCameraPermissionID = 1001;

    /**
     * Starts the camera preview once CAMERA permission is granted for request 1001. A denial, an
     * empty result array or any other code does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.e("X", "requestCode: "+requestCode);

        switch (requestCode){
            case RequestCameraPermissionID:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Permission is checked again after the grant result; if it is still not held,
                    // the method returns before touching the camera.
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        return;
                    }

                    // An IOException from starting the camera is only printed, and the preview
                    // stays blank.
                    try {
                        cameraSource.start(cameraPreview.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }
}
