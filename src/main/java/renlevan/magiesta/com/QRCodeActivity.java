/*
 * Scans QR codes with the camera and saves an accepted address before returning to MainActivity.
 * The camera source feeds frames from the SurfaceView to a QR-only barcode detector. The surface
 * callback asks for CAMERA permission and starts the camera, and onRequestPermissionsResult starts
 * it after a later grant. For each detection, the first code is checked by isKnownAddress, then a
 * new thread vibrates and stores it as it opens MainActivity. The close button goes back to
 * MainActivity when an address is stored, and otherwise ends the app through Exiter.
 */
package renlevan.magiesta.com;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import renlevan.magiesta.com.common.R;

public class QRCodeActivity extends AppCompatActivity {

    public static String URL_PARAM ="url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        error("QR Code");
        setContentView(R.layout.activity_qr_code);

        // QR Scanner
        cameraPreview = findViewById(R.id.cameraPreview);
        barcodeDetector = new BarcodeDetector.Builder(this).
                setBarcodeFormats(Barcode.QR_CODE).build();

        // The 640x480 size and 30 fps rate are requests; the camera source picks the closest
        // values the device supports.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(640,480)
                .setRequestedFps(30.0f)
                .setAutoFocusEnabled(true)
                .build();

        error(" - 0 - ");

        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                // Permission is requested on every surface creation, even when already granted. If
                // it is not held yet, this callback returns, and onRequestPermissionsResult starts
                // the camera once the user grants it.
                ActivityCompat.requestPermissions(QRCodeActivity.this, new String[]{Manifest.permission.CAMERA}, RequestCameraPermissionID);
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                try {
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                cameraSource.stop();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The camera starts again from surfaceCreated when the screen shows once more.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
                QRCodeActivity.info(" %%%%%%%%%%%%%% ");
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                // Detected items are keyed by barcode id. When several codes are in view,
                // valueAt(0) takes whichever entry comes first.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();

                if (qrcodes.size() != 0){
                    final String url = qrcodes.valueAt(0).displayValue;

                    QRCodeActivity.info("########################"+url);

                    if(url != null){
                        // Codes that fail isKnownAddress are only logged, so the camera keeps
                        // running and later frames are checked again.
                        if ( isKnownAddress(url) ) {
                            QRCodeActivity.info("Ulovljen je... Zavibriraj!");

                            vibrateAndOpenMainActivity(url);

                            // Stopping the camera stops new frames from reaching the detector, so
                            // the same code is not accepted again and again while MainActivity
                            // opens.
                            cameraSource.stop();
                            QRCodeActivity.info(" --------------------- ");
                        } else {
                            QRCodeActivity.info("Unknown");
                        }
                    }
                }
            }
        });

        Button closeQRCodeBtn = findViewById(R.id.closeQRCodeBtn);
        closeQRCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backing out to MainActivity is allowed only with a stored address.
                // openMainActivity(null) keeps that address unchanged. With no address, the app
                // closes instead.
                String address = DBService.getAddress(QRCodeActivity.this);

                if(address != null && address != ""){
                    openMainActivity(null);
                } else {
                    closeApp();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera source also releases its detector.
        cameraSource.release();
    }

    private static boolean isKnownAddress(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"http".equals(uri.getScheme()) || host == null) {
            return false;
        }
        return host.equals("user.host.example")
                || host.matches("192\\.168\\.\\d{1,3}\\.\\d{1,3}");
    }

    /**
     * Same flags as MainActivity.closeApp: empties the back stack, hides the app from recents and
     * lets Exiter end the process.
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
     * Request code passed to requestPermissions in surfaceCreated and matched again in
     * onRequestPermissionsResult.
     */
    final int RequestCameraPermissionID = 1001;

    /**
     * Vibrate and open the main activity with the scanned address on a background thread
     */
    private void vibrateAndOpenMainActivity(final String url) {

        info(" ............. ");
        // Runnable that holds its own copy of the url. It vibrates for 100 ms and then stores the
        // address and starts MainActivity, all on the thread started below rather than the
        // detection callback.
        class OneShotTask implements Runnable {
            String url;
            OneShotTask(String param) {
                url = param;
            }
            public void run() {
                info(" ++++++++++++ ");
                Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);

                openMainActivity(url);

            }
        }
        Thread t = new Thread(new OneShotTask(url));
        t.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.e("X", "requestCode: "+requestCode);

        switch (requestCode){
            case RequestCameraPermissionID:{
                // Runs after the dialog that surfaceCreated triggers. A grant starts the camera on
                // the preview surface; a denial leaves it stopped.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        return;
                    }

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

    /**
     * A null address leaves the stored value untouched; this is the close-button path. A non-null
     * address is stored before the intent starts, so MainActivity's onCreate reads it.
     */
    private void openMainActivity(String address) {
        if(address != null) {
            DBService.setAddress(this, address);
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        // Finishes this scanner and the MainActivity under it, so one fresh MainActivity shows.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
    }

    /**
     * Info output to LogCat
     */
    public static void info(String info) {
        // Null text is logged as the word "null", under this class's simple name as tag.
        Log.i(QRCodeActivity.class.getSimpleName(), info != null ? info : "null");
    }

    /**
     * Error output to LogCat
     */
    public static void error(String error) {
        Log.e(QRCodeActivity.class.getSimpleName(), error != null ? error : "null");
    }

}
