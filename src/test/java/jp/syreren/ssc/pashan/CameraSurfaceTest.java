/*
 * Drives MainActivity through Host to check the camera view from end to end. A tap reaches the
 * renderer. The shutter saves a JPEG that joins the turned photo and the bubble layer, then offers
 * mail. Storage failures show their own messages and resume the preview. The test also covers the
 * mail choices, a picked background image and a camera that cannot be opened. Tests that save
 * start Host.GlThread so that the renderer keeps drawing frames, and finish it to join that thread
 * before leaving.
 */
package jp.syreren.ssc.pashan;

import static jp.syreren.ssc.pashan.Host.HEIGHT;
import static jp.syreren.ssc.pashan.Host.WIDTH;
import static jp.syreren.ssc.pashan.Host.field;
import static jp.syreren.ssc.pashan.Host.isNear;
import static jp.syreren.ssc.pashan.Host.message;
import static jp.syreren.ssc.pashan.Host.shoot;
import static jp.syreren.ssc.pashan.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jp.syreren.ssc.pashan.camera.CameraSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 4, 5, 6, 8, 9 and 12: the camera view's taps, pictures, mail and background image. */
@RunWith(RobolectricTestRunner.class)
public class CameraSurfaceTest {
    /**
     * Menu ids follow Menu.FIRST, which AutoBubbleGeneratorTest uses for the auto-bubble item.
     */
    private static final int MENU_ITEM_SELECT_BACKGROUND_IMAGE = Menu.FIRST + 1;
    private static final int MENU_ITEM_CLEAR_BACKGROUND_IMAGE = Menu.FIRST + 2;

    @Test
    public void touchReachesRendererAsTap() throws InterruptedException {
        final MainActivity activity = Host.launch().get();
        // Host.tap sends a single ACTION_DOWN, and the flag on the renderer shows that it arrived.
        Host.tap(Host.showCameraSurface(activity));

        assertTrue((Boolean) field(Host.renderer(activity), "isScreenTapped"));
    }

    @Test
    public void shutterSavesTurnedPhotoUnderBubblesThenOffersMail() throws InterruptedException {
        final File folder = Host.mountStorage();
        final MainActivity activity = Host.launch().get();
        Host.showCameraSurface(activity);
        // The constructor starts the thread, so the renderer is drawing frames before the shutter
        // is pressed.
        final Host.GlThread gl = new Host.GlThread(Host.renderer(activity));
        final long before = System.currentTimeMillis();

        // shoot returns the first dialog that is not the progress dialog shown while saving.
        final AlertDialog mail = shoot(activity);
        gl.finish();

        assertEquals(string(R.string.dialog_message_mail_confirmation), message(mail));
        final File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The file is named by its milliseconds, so the name has to fall between the test's start
        // and now.
        final long millis = Long.parseLong(saved[0].getName().replace(".jpg", ""));
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        final Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(WIDTH, picture.getWidth());
        assertEquals(HEIGHT, picture.getHeight());
        // The 320x240 picture turned 90 degrees is 240 wide, centred on the 320 wide view.
        assertTrue(isNear(picture.getPixel(WIDTH / 2, HEIGHT / 2), HostShadows.Camera.PHOTO_COLOR));
        // The left edge lies outside the 240-wide photo and the bubble layer is transparent there,
        // so it stays black. The bottom is white from GlThread's opaque lowest quarter.
        assertTrue(isNear(picture.getPixel(10, HEIGHT / 2), Color.BLACK));
        assertTrue(isNear(picture.getPixel(WIDTH / 2, HEIGHT - 10), Color.WHITE));
        // The first broadcast carries the saved file's Uri.
        assertEquals(Uri.fromFile(saved[0]), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void failedSavingShowsItsMessageAndRestartsPreview() throws Exception {
        final File folder = Host.mountStorage();
        // With storage removed, saving has to fail with the SD card message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        final MainActivity activity = Host.launch().get();
        final CameraSurface surface = Host.showCameraSurface(activity);
        final Host.GlThread gl = new Host.GlThread(Host.renderer(activity));

        assertEquals(string(R.string.camera_save_failed_sd_card), message(shoot(activity)));
        // After a failure the preview runs again and the shutter button is enabled again.
        assertTrue(shadowOf((Camera) field(surface, "camera")).isPreviewing());
        assertTrue(activity.findViewById(R.id.takepicture).isEnabled());

        // Mounted, but a file stands where the folder goes.
        folder.delete();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(string(R.string.camera_save_failed), message(shoot(activity)));
        gl.finish();
        // Removing the file keeps later mountStorage calls, which list the folder, from finding a
        // file there.
        folder.delete();
    }

    @Test
    public void mailSendsPictureNoRestartsPreviewNoMailerShowsDialog() throws InterruptedException {
        final File folder = Host.mountStorage();
        final ActivityController<MainActivity> controller = Host.launch();
        final MainActivity activity = controller.get();
        final CameraSurface surface = Host.showCameraSurface(activity);
        final Host.GlThread gl = new Host.GlThread(Host.renderer(activity));

        // Declining mail resumes the preview and enables the shutter again.
        Host.click(shoot(activity), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf((Camera) field(surface, "camera")).isPreviewing());
        assertTrue(activity.findViewById(R.id.takepicture).isEnabled());

        Host.click(shoot(activity), AlertDialog.BUTTON_POSITIVE);
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(string(R.string.mail_default_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(string(R.string.mail_default_text), send.getStringExtra(Intent.EXTRA_TEXT));
        final File picture = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(folder, picture.getParentFile());
        assertTrue(picture.exists());
        // The shutter stays disabled while the mailer is in front and is enabled again once the
        // result has arrived and the activity has resumed.
        assertFalse(activity.findViewById(R.id.takepicture).isEnabled());
        controller.pause().stop();
        // Going to the mailer stops the activity but does not finish it.
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(send, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertTrue(activity.findViewById(R.id.takepicture).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adLayout).getVisibility());

        // Camera released by the pause: the bubbles alone are saved.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.click(shoot(activity), AlertDialog.BUTTON_POSITIVE);
        gl.finish();
        assertEquals(string(R.string.dialog_message_mailer_not_installed), message(Host.dialog()));
        assertTrue(activity.findViewById(R.id.takepicture).isEnabled());
        // Three pictures: the declined shot, the mailed shot and this one.
        assertEquals(3, folder.listFiles().length);
        // Names are equal-length millisecond numbers, so the greatest pathname is the newest file.
        final File bubblesAlone = Collections.max(Arrays.asList(folder.listFiles()));
        assertTrue(isNear(BitmapFactory.decodeFile(bubblesAlone.getPath()).getPixel(WIDTH / 2, HEIGHT / 2), Color.BLACK));
    }

    @Test
    public void pickedImageIsCroppedToPreviewShownSavedAndCleared() throws Exception {
        final File folder = Host.mountStorage();
        final ActivityController<MainActivity> controller = Host.launch();
        final MainActivity activity = controller.get();
        Host.showCameraSurface(activity);
        final Host.GlThread gl = new Host.GlThread(Host.renderer(activity));
        final Menu menu = Host.menu(activity);
        assertNull(menu.findItem(MENU_ITEM_CLEAR_BACKGROUND_IMAGE));

        // Wider than the preview: red, green and blue thirds; the height is fitted and the sides cut.
        final Bitmap image = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        for (int x = 100; x < 300; x++) {
            for (int y = 0; y < 100; y++) {
                image.setPixel(x, y, x < 200 ? Color.GREEN : Color.BLUE);
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        final Uri uri = Uri.parse("content://media/external/images/media/1");
        // The content resolver answers the picked Uri with these PNG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        activity.onOptionsItemSelected(menu.findItem(MENU_ITEM_SELECT_BACKGROUND_IMAGE));
        final Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result comes while paused, as when the picker is in front.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        controller.restart().resume();
        // The activity gets its view again, so the surface is fetched anew.
        final CameraSurface surface = Host.showCameraSurface(activity);

        final Bitmap background = surface.getBackgroundImage();
        assertEquals(WIDTH, background.getWidth());
        assertEquals(HEIGHT, background.getHeight());
        assertTrue(isNear(background.getPixel(2, HEIGHT / 2), Color.GREEN));
        assertTrue(isNear(background.getPixel(WIDTH - 3, HEIGHT / 2), Color.GREEN));
        // Setting the background image released the camera.
        assertFalse(surface.isCameraOpened());

        Host.click(shoot(activity), AlertDialog.BUTTON_NEGATIVE);
        gl.finish();
        // mountStorage emptied the folder, so this is the only picture; its green edge shows that
        // the background stands in for the photo.
        final Bitmap picture = BitmapFactory.decodeFile(folder.listFiles()[0].getPath());
        assertTrue(isNear(picture.getPixel(10, HEIGHT / 2), Color.GREEN));

        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(MENU_ITEM_CLEAR_BACKGROUND_IMAGE));
        // A new surface after clearing opens the camera, as releaseBackgroundImage leaves it to
        // surfaceCreated.
        Host.createSurface(surface);
        assertNull(surface.getBackgroundImage());
        assertTrue(surface.isCameraOpened());
        activity.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(MENU_ITEM_CLEAR_BACKGROUND_IMAGE));

        // One of the preview's own size is shown as it is.
        png.reset();
        // An image already the size of the preview needs no scaling or cropping; the check below
        // is that the bitmap that is set stays usable.
        Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertFalse(surface.getBackgroundImage().isRecycled());
    }

    @Test
    public void cameraThatCannotOpenShowsItsDialogOnce() throws InterruptedException {
        final ActivityController<MainActivity> controller = Host.launch();
        // Holding the camera here makes the activity's own open fail.
        final Camera heldByAnotherApp = Camera.open();
        Host.showCameraSurface(controller.get());
        final AlertDialog failed = Host.dialog();
        assertEquals(string(R.string.dialog_message_camera_open_failed), message(failed));
        failed.dismiss();

        controller.pause().resume();
        Host.showCameraSurface(controller.get());
        // The dismissed dialog is not shown again after the pause and resume.
        assertFalse(failed.isShowing());
        heldByAnotherApp.release();
    }
}
