package renlevan.magiesta.com;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import renlevan.magiesta.com.common.R;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Opens the scanner and does what a phone does next: creates its preview surface.
     */
    private QRCodeActivity open() {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.cameraPreview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Drops the permission request's intent, so that only what the scanner opens is left.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * The camera that the scanner's CameraSource has opened, or null.
     */
    private static Camera camera(QRCodeActivity activity) throws Exception {
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                return (Camera) field.get(activity.cameraSource);
            }
        }
        return null;
    }

    /**
     * Shows the camera one 640x480 NV21 frame of a QR code holding text.
     */
    private static void showQRCode(Camera camera, String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        ShadowCamera shadow = shadowOf(camera);
        byte[] frame = shadow.getAddedCallbackBuffers().get(0);
        for (int i = 0; i < frame.length; i++) {
            int x = i % 640, y = i / 640;
            frame[i] = y >= 480 ? (byte) 128 : x < 400 && y < 400 && code.get(x, y) ? 0 : (byte) 255;
        }
        shadow.invokePreviewCallback(frame);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void knownAddressIsStoredAndOpensMain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeActivity activity = open();

        showQRCode(camera(activity), "http://user.host.example/page");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals("http://user.host.example/page", DBService.getAddress(app));
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAddressesAreIgnoredAndScanningGoesOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeActivity activity = open();
        Camera camera = camera(activity);

        for (String text : new String[]{"http://other.host.example/", "https://192.168.1.20/"}) {
            int buffers = shadowOf(camera).getAddedCallbackBuffers().size();
            showQRCode(camera, text);
            // CameraSource hands the buffer back once its detector has seen the frame.
            waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().size() > buffers);
        }

        assertNull(DBService.getAddress(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void cameraStartsWhenPermissionIsGrantedLater() throws Exception {
        QRCodeActivity activity = open();
        assertEquals(activity.RequestCameraPermissionID, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(camera(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(activity.RequestCameraPermissionID,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void closeButtonExitsWithoutAddressAndReturnsWithOne() {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();

        activity.findViewById(R.id.closeQRCodeBtn).performClick();
        assertEquals(Exiter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        DBService.setAddress(app, "http://192.168.1.20/");
        activity.findViewById(R.id.closeQRCodeBtn).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://192.168.1.20/", DBService.getAddress(app));
    }
}
