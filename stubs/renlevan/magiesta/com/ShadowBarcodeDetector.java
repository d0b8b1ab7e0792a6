/*
 * Decodes each frame's luminance as a QR code with ZXing, as a Robolectric shadow.
 */
package renlevan.magiesta.com;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play Services' barcode module, which decodes frames on a phone and is not here:
 * a Robolectric shadow of BarcodeDetector that decodes a frame's luminance with ZXing.
 */
@Implements(BarcodeDetector.class)
public class ShadowBarcodeDetector {

    @Implementation
    public boolean isOperational() {
        // Always true, unlike Play Services, where it is false until the native detector is ready.
        return true;
    }

    /**
     * Returns the QR code found in the frame as a Barcode with its displayValue, or nothing.
     */
    @Implementation
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] luminance = new byte[buffer.remaining()];
        buffer.duplicate().get(luminance);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)));
            Barcode barcode = new Barcode();
            barcode.displayValue = new QRCodeReader().decode(bitmap).getText();
            found.append(0, barcode);
        } catch (ReaderException e) {
            // No QR code in this frame.
        }
        return found;
    }
}
