/*
 * Robolectric shadows that give tests a phone's behaviour where the host's differs: real dialog
 * handling, a nonzero audio output rate, a single-holder camera that returns JPEGs, and MediaStore
 * bitmaps read from the content resolver. The Activity shadow sends its dialog calls back to the
 * framework's own Activity code through the DirectActivity reflector. The sample rate is a public
 * static that a test sets before launching. The camera keeps its holder in a static shared by
 * every camera, so open, release and open again must come in that order.
 */
package jp.syreren.ssc.pashan;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What the host lacks of a phone, shared by all tests through robolectric.properties.
 */
public final class HostShadows {

    /** Activity's own dialog management, which calls onCreateDialog(int, Bundle) as Android does. */
    @Implements(android.app.Activity.class)
    public static class Activity extends ShadowActivity {
        /**
         * Robolectric injects the Activity that this shadow stands beside.
         */
        @RealObject
        private android.app.Activity realActivity;

        @Implementation
        protected void showDialog(final int id) {
            // The @Direct reflector runs Activity's own showDialog and skips this shadow, so the
            // dialog is really created and shown; calling realActivity.showDialog here would come
            // back into this method.
            reflector(DirectActivity.class, realActivity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(final int id, final Bundle args) {
            return reflector(DirectActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(final int id) {
            reflector(DirectActivity.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Each method must match the signature of a shadowed Activity method exactly, or the reflector
     * cannot find the real code to call.
     */
    @ForType(android.app.Activity.class)
    interface DirectActivity {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /** A phone's output sample rate; the host's is 0, with which no recording starts. */
    @Implements(android.media.AudioTrack.class)
    public static class AudioTrack extends ShadowAudioTrack {
        /**
         * Static and mutable, so a value a test sets stays for later launches in the same JVM, and
         * the app reads it only when it asks for the rate.
         */
        public static int nativeOutputSampleRate = 44100;

        @Implementation
        protected static int getNativeOutputSampleRate(final int streamType) {
            // streamType is ignored: every stream reports the same rate.
            return nativeOutputSampleRate;
        }
    }

    /**
     * One back camera that only one user can hold at a time, whose pictures are real JPEGs of the
     * chosen picture size, all of PHOTO_COLOR.
     */
    @Implements(android.hardware.Camera.class)
    public static class Camera extends ShadowCamera {
        public static final int PHOTO_COLOR = Color.GREEN;
        /**
         * Shared by all camera shadows, which lets open see a camera taken through any other
         * instance.
         */
        private static android.hardware.Camera heldCamera;
        @RealObject
        private android.hardware.Camera realCamera;

        @Implementation
        protected static android.hardware.Camera open() {
            if (heldCamera != null) {
                // The camera is already held, so the caller must release it before opening it
                // again.
                throw new RuntimeException("Fail to connect to camera service");
            }
            heldCamera = ShadowCamera.open();
            return heldCamera;
        }

        @Implementation
        @Override
        protected void release() {
            super.release();
            // Only the holder frees the slot, so releasing some other camera leaves the current
            // holder in place.
            if (heldCamera == realCamera) {
                heldCamera = null;
            }
        }

        @Implementation
        @Override
        protected void takePicture(final android.hardware.Camera.ShutterCallback shutter,
                final android.hardware.Camera.PictureCallback raw,
                final android.hardware.Camera.PictureCallback jpeg) {
            // The test's chosen picture size sets the image size, so a 640x480 setting gives a
            // 640x480 JPEG.
            final android.hardware.Camera.Size size = realCamera.getParameters().getPictureSize();
            final Bitmap photo = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            photo.eraseColor(PHOTO_COLOR);
            final ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, jpegData);
            // Taking a picture stops the preview.
            realCamera.stopPreview();
            // The callbacks fire in the order shutter, raw with null data, then JPEG. None is
            // checked for null, so the caller must pass all three.
            shutter.onShutter();
            raw.onPictureTaken(null, realCamera);
            jpeg.onPictureTaken(jpegData.toByteArray(), realCamera);
        }
    }

    /** A phone's MediaStore: the picked image's own pixels, read through the content resolver. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreImages {
        @Implementation
        protected static Bitmap getBitmap(final ContentResolver resolver, final Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                // Try-with-resources closes the stream even if decoding throws; decodeStream
                // returns null when the data isn't an image.
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
