/*
 * Robolectric tests of the QR scanner activity, built on Start's helpers. showScanner supplies a
 * back camera and fires surfaceCreated, camera pulls the opened Camera out of the CameraSource by
 * reflection, and showQRCode feeds it one frame. waitFor polls for the result because the frame is
 * decoded off the main thread. The tests cover which scanned texts are accepted, late camera
 * permission, the camera's lifecycle and the close button.
 */
package renlevan.magiesta.com;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static renlevan.magiesta.com.Start.camera;
import static renlevan.magiesta.com.Start.showQRCode;
import static renlevan.magiesta.com.Start.waitFor;

import renlevan.magiesta.com.common.R;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Permission has to be granted before setup so the activity finds it on create; without it the
     * activity requests it and opens no camera, as cameraStartsWhenPermissionIsGrantedLater
     * checks.
     */
    private QRCodeActivity open(boolean cameraGranted) {
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return Start.showScanner(Robolectric.buildActivity(QRCodeActivity.class).setup().get());
    }

    @Test
    public void knownAddressIsStoredAndOpensMain() throws Exception {
        QRCodeActivity activity = open(true);

        showQRCode(camera(activity), "http://user.host.example/page");
        // peek rather than get leaves the intent in place for the class check below.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        assertEquals("http://user.host.example/page", DBService.getAddress(app));
        // The accepted scan must trigger a vibration of exactly 100 ms.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAddressesAreIgnoredAndScanningGoesOn() throws Exception {
        QRCodeActivity activity = open(true);
        Camera camera = camera(activity);

        for (String text : new String[]{"http://other.host.example/", "https://192.168.1.20/"}) {
            // The buffer count is taken before each frame, so the wait can only succeed once this
            // frame, not an earlier one, has been handed back.
            int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
            showQRCode(camera, text);
            // CameraSource hands the buffer back once its detector has seen the frame.
            assertTrue(waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().size() > buffers));
        }

        // Nothing stored, nothing started and the preview still running: rejected codes leave the
        // scanner scanning.
        assertNull(DBService.getAddress(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void cameraStartsWhenPermissionIsGrantedLater() throws Exception {
        QRCodeActivity activity = open(false);
        // The request made on create carries RequestCameraPermissionID, which the result calls
        // below must echo.
        assertEquals(activity.RequestCameraPermissionID, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(camera(activity));
        // A request that is interrupted delivers no results.
        activity.onRequestPermissionsResult(activity.RequestCameraPermissionID, new String[0], new int[0]);
        assertNull(camera(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow grant comes first so that any permission check the activity makes during this
        // callback also succeeds.
        activity.onRequestPermissionsResult(activity.RequestCameraPermissionID,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void leavingTheScannerStopsTheCameraAndClosingReleasesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class).setup();
        Camera camera = camera(Start.showScanner(controller.get()));
        SurfaceView preview = controller.get().findViewById(R.id.cameraPreview);

        // Pausing and stopping do not remove the surface; the loop plays the system's
        // surfaceDestroyed, after which the camera must already be released.
        controller.pause().stop();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isReleased());

        // After the restart, showScanner has to run again to recreate the surface, which opens a
        // new camera that must be previewing.
        controller.restart().start().resume();
        camera = camera(Start.showScanner(controller.get()));
        assertTrue(shadowOf(camera).isPreviewing());

        // Destroying the activity must release the second camera as well.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void closeButtonExitsWithoutAddressAndReturnsWithOne() {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();

        // With no stored address the close button starts Exiter; once one is stored it goes back
        // to MainActivity and leaves the address as it was.
        activity.findViewById(R.id.closeQRCodeBtn).performClick();
        assertEquals(Exiter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        DBService.setAddress(app, "http://192.168.1.20/");
        activity.findViewById(R.id.closeQRCodeBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://192.168.1.20/", DBService.getAddress(app));
    }
}
