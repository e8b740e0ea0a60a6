/*
 * Test host shared by the tests. It builds MainActivity with a fake microphone whose samples
 * report soundLevel, idles the Robolectric main looper, reads private fields by reflection, gives
 * the camera view a surface, presses the shutter and waits for the result dialog, and plays the GL
 * thread with a proxy GL10. Its state is static and shared across tests. build ends the previous
 * activity's microphone, generator and camera and resets soundLevel and reads before it makes the
 * next activity.
 */
package jp.syreren.ssc.pashan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import jp.syreren.ssc.pashan.camera.CameraSurface;
import jp.syreren.ssc.pashan.camera.PictureSavingTask;
import jp.syreren.ssc.pashan.glsurface.AutoBubbleGenerator;
import jp.syreren.ssc.pashan.glsurface.Bubble;
import jp.syreren.ssc.pashan.glsurface.BubbleSystem;
import jp.syreren.ssc.pashan.glsurface.MyRenderer;
import jp.syreren.ssc.pashan.sound.LoudNess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays what a phone does around MainActivity and the host does not: the microphone's samples,
 * the camera view's surface, the GL thread; and keeps what the renderer's systems are asked.
 */
final class Host {
    /** The screen's size, which the GL view and the camera view fill. */
    static final int WIDTH = 320;
    /**
     * Used both for GlThread's onSurfaceChanged and for the pixel checks in the tests.
     */
    static final int HEIGHT = 470;
    /** The peak sample of what the microphone hears. */
    static volatile short soundLevel;
    /**
     * Counts each read of the fake microphone.
     */
    static final AtomicInteger reads = new AtomicInteger();
    /**
     * Kept so that the next build can stop the microphone thread, generator thread and camera this
     * activity started.
     */
    private static MainActivity last;

    /** Builds MainActivity, first ending the microphone, generator and camera of the last test's. */
    static ActivityController<MainActivity> build() {
        if (last != null) {
            final LoudNess loudNess = field(last, "loudNess");
            if (loudNess != null) {
                loudNess.release();
            }
            ((AutoBubbleGenerator) field(last, "autoBubbleGenerator")).stop();
            ((CameraSurface) field(last, "cameraSurface")).stopCameraPreview();
        }
        soundLevel = 0;
        reads.set(0);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(final short[] data, final int offset, final int size, final boolean isBlocking) {
                // The buffer is all zeros except the first sample, so the peak equals soundLevel.
                // Returning size makes every read look full.
                Arrays.fill(data, offset, offset + size, (short) 0);
                data[offset] = soundLevel;
                reads.incrementAndGet();
                return size;
            }
        });
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        last = controller.get();
        return controller;
    }

    static ActivityController<MainActivity> launch() {
        // setup takes the activity through create, start and resume until it is visible.
        return build().setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s; the assert below fails the test if the
        // condition never holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T> T field(final Object object, final String name) {
        // Reads a private field by name; the generic return lets callers assign it without a cast,
        // so a wrong name or type fails only at run time.
        return ReflectionHelpers.getField(object, name);
    }

    static String string(final int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(final AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static MyRenderer renderer(final MainActivity activity) {
        return field(activity, "renderer");
    }

    /** The options menu as the phone keeps it, prepared as when it opens. */
    static Menu menu(final MainActivity activity) {
        final Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Puts systems in place of the renderer's that keep each addBubble as "count size type". */
    static List<String> recordBubbles(final MainActivity activity) {
        final List<String> added = new CopyOnWriteArrayList<>();
        final MyRenderer renderer = renderer(activity);
        // The fields are replaced directly, so only additions made after this call are recorded.
        renderer.mBubbleSystem = new RecordingSystem(BubbleSystem.SystemType.BUBBLE, added);
        renderer.mKiraKiraSystem = new RecordingSystem(BubbleSystem.SystemType.KIRAKIRA, added);
        return added;
    }

    static final class RecordingSystem extends BubbleSystem {
        private final List<String> added;

        RecordingSystem(final SystemType systemType, final List<String> added) {
            super(1, systemType, OptionType.BUBBLE);
            this.added = added;
        }

        @Override
        public void addBubble(final int num, final float scale, final Bubble.Type type) {
            // The ROOT locale keeps the decimal point as ".", so Float.parseFloat in the tests
            // reads it; for example, a scale of 0.5 is logged as 0.50.
            added.add(String.format(Locale.ROOT, "%d %.2f %s", num, scale, type));
            // Delegates to the real system, so the renderer still gets its bubbles.
            super.addBubble(num, scale, type);
        }
    }

    /** Waits for MainActivity to add its camera view, then gives it a surface as a phone does. */
    static CameraSurface showCameraSurface(final MainActivity activity) throws InterruptedException {
        // Real sleep, then idle; the camera view is taken as the last child of camera_preview.
        Thread.sleep(1600);
        idle();
        final ViewGroup preview = activity.findViewById(R.id.camera_preview);
        final CameraSurface surface = (CameraSurface) preview.getChildAt(preview.getChildCount() - 1);
        createSurface(surface);
        return surface;
    }

    static void createSurface(final CameraSurface surface) {
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback, CameraSurface's among them, then
        // surfaceChanged with the view's laid-out size.
        for (final SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, surface.getWidth(), surface.getHeight());
    }

    static void tap(final CameraSurface surface) {
        final long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 20), with no matching up event.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
    }

    /** DCIM/Camera holds no picture. */
    static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Deleting the pictures empties the folder, so the tests can count new files.
        final File folder = new File((String) ReflectionHelpers.getStaticField(PictureSavingTask.class, "IMAGE_DIRECTORY"));
        for (final File picture : folder.exists() ? folder.listFiles() : new File[0]) {
            picture.delete();
        }
        return folder;
    }

    /** Presses the shutter and waits for the dialog that ends the saving. */
    static AlertDialog shoot(final MainActivity activity) throws InterruptedException {
        // Remembers the latest dialog, then waits for a different one that is not the saving
        // progress dialog.
        final AlertDialog before = dialog();
        activity.findViewById(R.id.takepicture).performClick();
        await(() -> dialog() != before && !(dialog() instanceof ProgressDialog));
        return dialog();
    }

    static void click(final AlertDialog dialog, final int which) {
        dialog.getButton(which).performClick();
        // Idling runs the handlers the click posted.
        idle();
    }

    static boolean isNear(final int color, final int expected) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha, allowing
        // 48 per channel; for example, 0xff202020 differs from black by 32 per channel, so it
        // counts as near.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((color >> shift & 0xff) - (expected >> shift & 0xff)) > 48) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays the GL thread: the surface change, then frames until finished. Its glReadPixels gives
     * a bubble layer whose lowest quarter of the screen is opaque white and the rest transparent.
     */
    static final class GlThread extends Thread {
        /**
         * The name of each GL10 call made, in order.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        private final MyRenderer renderer;
        private volatile boolean running = true;
        /**
         * Ids start at 1, so each glGenTextures hands out a distinct non-zero id.
         */
        private int textureCount;

        GlThread(final MyRenderer renderer) {
            this.renderer = renderer;
            start();
        }

        @Override
        public void run() {
            // Every GL10 call is recorded and answered with null; only the two calls below have
            // side effects.
            final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                    (proxy, method, args) -> {
                        calls.add(method.getName());
                        if (method.getName().equals("glGenTextures")) {
                            ((int[]) args[1])[(int) args[2]] = ++textureCount;
                        } else if (method.getName().equals("glReadPixels")) {
                            // GL rows run bottom up.
                            for (int i = 0; i < (int) args[2] * (int) args[3] / 4; i++) {
                                ((ByteBuffer) args[6]).putInt(i * 4, 0xffffffff);
                            }
                        }
                        // null is the return for every call, including those that do more than
                        // record.
                        return null;
                    });
            // onSurfaceChanged runs once before any frame, in GLSurfaceView's order.
            renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
            // running is volatile, so the write in finish ends this loop; frames are drawn back to
            // back.
            while (running) {
                renderer.onDrawFrame(gl);
            }
        }

        void finish() throws InterruptedException {
            running = false;
            // join waits for the current frame to end, so nothing touches the renderer once finish
            // returns.
            join();
        }
    }
}
