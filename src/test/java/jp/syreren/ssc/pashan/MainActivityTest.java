/*
 * Robolectric tests that drive MainActivity through Host helpers. Host.launch and Host.build start
 * the activity, Host.soundLevel sets the microphone peak, the reads counter counts microphone
 * reads, recordBubbles logs each bubble added, and idleFor advances the main looper's clock. The
 * tests use real sleeps and await so that the recording thread can run. They then move the clock
 * forward to test the time limit without waiting for it.
 */
package jp.syreren.ssc.pashan;

import static jp.syreren.ssc.pashan.Host.await;
import static jp.syreren.ssc.pashan.Host.dialog;
import static jp.syreren.ssc.pashan.Host.idleFor;
import static jp.syreren.ssc.pashan.Host.message;
import static jp.syreren.ssc.pashan.Host.reads;
import static jp.syreren.ssc.pashan.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2, 11 and 13: opening, sound, screen lock, leaving and coming back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithStartDialogShutterAndNendInPlaceOfFailedAdMob() {
        // With launch, the activity has gone through create, start and resume, so the start dialog
        // is already up.
        final MainActivity activity = Host.launch().get();

        assertTrue(dialog().isShowing());
        assertEquals(string(R.string.start_dialog), message(dialog()));
        assertTrue(activity.findViewById(R.id.takepicture).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adLayout).getVisibility());
        // The ad view reports a failed load, so its view is hidden and the nend view takes its
        // place inside the still-visible adLayout.
        assertEquals(View.GONE, activity.findViewById(R.id.ad).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nend).getVisibility());
    }

    @Test
    public void soundAboveBorderAddsBubblesSizedByLevelAndRestartsTimeLimit() throws InterruptedException {
        final MainActivity activity = Host.launch().get();
        // Call this before raising the sound level, so the list catches the first bubbles.
        final List<String> added = Host.recordBubbles(activity);

        // Peaks under a quarter of full scale count as silence.
        Host.soundLevel = 8191;
        // Waiting for more than three reads gives the quiet level several chances to add a bubble
        // before the test checks that none appeared.
        await(() -> reads.get() > 3);
        assertTrue(added.isEmpty());

        // This four minutes of silence and the four at the end make eight in all. The activity is
        // still running afterwards, so the sound in between must have restarted the limit.
        idleFor(4 * 60 * 1000);
        // 16384 is -6 dB: size 0.6 - 0.06 * 6.
        Host.soundLevel = 16384;
        await(() -> added.size() >= 2);
        assertEquals(List.of("6 0.24 BUBBLE", "5 0.24 KIRAKIRA"), added.subList(0, 2));

        Host.soundLevel = 0;
        idleFor(4 * 60 * 1000);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lockedScreenWaitsForUserPresent() throws InterruptedException {
        final ActivityController<MainActivity> controller = Host.build();
        final KeyguardManager keyguardManager =
                (KeyguardManager) controller.get().getSystemService(Context.KEYGUARD_SERVICE);
        // In restricted input mode the keyguard reports the screen as locked before the activity
        // starts.
        shadowOf(keyguardManager).setinRestrictedInputMode(true);
        final MainActivity activity = controller.setup().get();
        final List<String> added = Host.recordBubbles(activity);
        Host.soundLevel = Short.MAX_VALUE;

        // A real sleep gives a recording thread time to run, so zero reads below shows the
        // microphone stayed closed.
        Thread.sleep(300);
        // Ten minutes pass with no finish, so the time limit doesn't run while the screen is
        // locked.
        idleFor(10 * 60 * 1000);
        assertEquals(0, reads.get());
        assertFalse(activity.isFinishing());

        shadowOf(keyguardManager).setinRestrictedInputMode(false);
        // Unlocking alone starts nothing. The app waits for the USER_PRESENT broadcast.
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> !added.isEmpty());
    }

    @Test
    public void pauseReleasesMicrophoneAndVolumeResumeRecordsAgainStopFinishes() throws InterruptedException {
        final ActivityController<MainActivity> controller = Host.build();
        final AudioManager audioManager =
                (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        // Set before setup, this shows that resume raises the music volume to its maximum and
        // pause puts back the user's 3.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        final MainActivity activity = controller.setup().get();
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.pause();
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Sleeping on both sides of the sample shows the read count has stopped changing, not just
        // that it is slow.
        Thread.sleep(300);
        final int readsWhenReleased = reads.get();
        Thread.sleep(300);
        assertEquals(readsWhenReleased, reads.get());

        final List<String> added = Host.recordBubbles(activity);
        Host.soundLevel = Short.MAX_VALUE;
        controller.resume();
        await(() -> !added.isEmpty());

        // The gallery in front keeps the activity; any other stop ends it.
        activity.onOptionsItemSelected(Host.menu(activity).findItem(2));
        controller.pause().stop();
        assertFalse(activity.isFinishing());
        // Delivering the gallery's cancelled result ends the gallery trip, so the next stop
        // finishes the activity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        controller.restart().resume().pause().stop();
        assertTrue(activity.isFinishing());
    }
}
