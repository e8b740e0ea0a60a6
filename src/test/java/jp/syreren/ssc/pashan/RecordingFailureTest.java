package jp.syreren.ssc.pashan;

import static jp.syreren.ssc.pashan.Host.await;
import static jp.syreren.ssc.pashan.Host.dialog;
import static jp.syreren.ssc.pashan.Host.message;
import static jp.syreren.ssc.pashan.Host.string;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: a microphone that can't record. A class of its own: LoudNess reads the rate once per JVM. */
@RunWith(RobolectricTestRunner.class)
public class RecordingFailureTest {

    @Test
    public void recordingThatCannotStartShowsItsDialogOnce() throws InterruptedException {
        // The host's own output rate, with which no recording buffer can be had.
        HostShadows.AudioTrack.nativeOutputSampleRate = 0;
        final ActivityController<MainActivity> controller = Host.launch();
        final String failed = string(R.string.dialog_message_start_recording_failed);
        await(() -> failed.equals(message(dialog())));
        final AlertDialog failedDialog = dialog();
        failedDialog.dismiss();

        controller.pause().resume();
        Thread.sleep(300);
        Host.idle();
        assertFalse(failedDialog.isShowing());
    }
}
