/*
 * Runs the app headless under Robolectric, with launch as the one test and main running it through
 * JUnit so the runner sets up its shadows. It follows intents as a phone would: open builds each
 * activity from an intent and prints the URL its WebView loads, and openStarted follows whatever
 * the front activity started. The optional scan and tap steps each move front on to the screen now
 * showing. The package-private helpers showScanner, camera, waitFor and showQRCode also serve
 * QRCodeActivityTest; showScanner must run before camera and showQRCode, since it supplies the
 * camera info and surface that make CameraSource open a camera.
 */
package renlevan.magiesta.com;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

import renlevan.magiesta.com.common.R;

/**
 * The start: launches the app in Robolectric as a phone's launcher would and prints what is on
 * screen. -Daddress=URL stores an address first; -Doffline=true fails each page load;
 * -Dscan=TEXT shows the scanner's camera a QR code holding TEXT; -Dtap=Title,... then taps those
 * drawer items or buttons on the screen in front.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // runClasses reports failures in the Result instead of throwing, so each trace is printed
        // here before the exit code is chosen.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The empty default means that without -Daddress nothing is stored, as on a first launch.
        String address = System.getProperty("address", "");
        if (!address.isEmpty()) {
            DBService.setAddress(app, address);
        }
        // The launch intent names the activity the manifest declares as launcher, so the first
        // screen is whatever the app declares there.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = openStarted(open("Launcher", launcher));

        String scan = System.getProperty("scan", "");
        // The scan runs only if the launch ended on the scanner; on any other screen -Dscan is
        // ignored.
        if (!scan.isEmpty() && front instanceof QRCodeActivity) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            Camera camera = camera(showScanner((QRCodeActivity) front));
            // Counted before the frame so that the wait below can tell a buffer handed back after
            // it.
            int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
            showQRCode(camera, scan);
            // Done when the scanner opens an activity, or hands the frame's buffer back to scan on.
            Activity scanner = front;
            waitFor(() -> shadowOf(scanner).peekNextStartedActivity() != null
                    || shadowOf(camera).getAddedCallbackBuffers().size() > buffers);
            System.out.println("Scanned " + scan + ", stored address: " + DBService.getAddress(app));
            // If the scan started an activity, that activity becomes the front for the taps.
            front = openStarted(front);
        }

        // An unset property splits into one empty string, which the isEmpty check skips; -Dtap=A,B
        // taps A and then B on whatever screen A leaves in front.
        for (String title : System.getProperty("tap", "").split(",")) {
            if (!title.isEmpty()) {
                tap(front, title);
                System.out.println("Stored address: " + DBService.getAddress(app)
                        + (ShadowToast.getLatestToast() != null ? ", toast: " + ShadowToast.getTextOfLatestToast() : ""));
                front = openStarted(front);
            }
        }
    }

    /**
     * Taps the drawer item, or else the button, with the given title.
     */
    private static void tap(Activity activity, String title) {
        System.out.println("Tap " + title + " on " + activity.getClass().getSimpleName());
        // Activities without a drawer give null here and go straight to the button search.
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                // Titles compare without regard to case, and the first matching item wins.
                if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    return;
                }
            }
        }
        ArrayList<View> views = new ArrayList<>();
        // Text views match when their text contains the title, case ignored, so with several
        // matches only the first found is clicked.
        activity.getWindow().getDecorView().findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT);
        if (views.isEmpty()) {
            throw new IllegalArgumentException("Nothing titled " + title + " on screen");
        }
        views.get(0).performClick();
    }

    /**
     * Opens the activity that the given one started and returns it, else returns the given one.
     */
    private static Activity openStarted(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only the next started intent is followed, and the given activity's class name is printed
        // as its opener.
        return intent == null ? activity : open(activity.getClass().getSimpleName(), intent);
    }

    /**
     * Prints and opens the activity that the intent names, as the system would.
     */
    private static Activity open(String opener, Intent intent) throws Exception {
        // An intent without a component throws NullPointerException here, so only explicit intents
        // can be followed.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println(opener + " opened " + type.getSimpleName());
        // Building with the intent lets the activity read its extras as it would when the system
        // starts it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        WebView webView = activity.findViewById(R.id.browserWebView);
        if (webView != null) {
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("Its WebView loads " + url);
            // Boolean.getBoolean reads the system property and is true only for "true", case
            // ignored.
            if (Boolean.getBoolean("offline")) {
                // The host fetches nothing: it reports the failure that a phone without network meets.
                shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
                System.out.println("Load failed, its WebView loads " + shadowOf(webView).getLastLoadedUrl());
            }
        }
        return activity;
    }

    /**
     * Does the phone's part when the scanner shows: a back camera, and its preview surface created.
     */
    static QRCodeActivity showScanner(QRCodeActivity scanner) {
        // Registered at id 0 as back-facing, so a search for a back camera finds one and
        // CameraSource can open it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        SurfaceView preview = scanner.findViewById(R.id.cameraPreview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Drops the permission request's intent, so that only what the scanner opens is left.
        shadowOf(scanner).clearNextStartedActivities();
        return scanner;
    }

    /**
     * The camera that the scanner's CameraSource has opened, or null.
     */
    static Camera camera(QRCodeActivity scanner) throws Exception {
        // Takes the first field of CameraSource whose type is Camera, whatever its name, and reads
        // it from the scanner's cameraSource; null if no such field exists.
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                return (Camera) field.get(scanner.cameraSource);
            }
        }
        return null;
    }

    /**
     * Waits up to five seconds for the condition, and returns it.
     */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries 10 ms apart give the five seconds; the final call reports the condition as it
        // stands then, so a timeout gives false rather than an exception.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        return condition.call();
    }

    /**
     * Shows the camera one 640x480 NV21 frame of a QR code holding text.
     */
    static void showQRCode(Camera camera, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // Reuses the buffer CameraSource added, so the frame has the length it expects; the fill
        // treats it as 640x480 NV21, 460800 bytes.
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        for (int i = 0; i < frame.length; i++) {
            int x = i % 640, y = i / 640;
            // The first 307200 bytes are the luminance plane, with dark modules 0 and all else
            // 255; from y = 480 on, the bytes are chroma set to 128, neutral. Example: i = 6405
            // gives x = 5, y = 10, inside the 400x400 code, so its byte follows code.get(5, 10).
            frame[i] = y >= 480 ? (byte) 128 : x < 400 && y < 400 && code.get(x, y) ? 0 : (byte) 255;
        }
        // The preview callback passes the frame to CameraSource's processing thread, which is why
        // callers wait for its result.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
