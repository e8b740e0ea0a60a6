/*
 * Advances the main looper's clock to check that the activity finishes only after a whole
 * TIME_LIMIT with no tap. It stays up just before the limit, a tap restarts the countdown, and it
 * finishes only once a full limit has passed since that tap.
 */
package jp.syreren.ssc.pashan;

import static jp.syreren.ssc.pashan.Host.idleFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 10: the time limit that closes an app with no sound or tap. */
@RunWith(RobolectricTestRunner.class)
public class ElapsedTimeManagerTest {

    @Test
    public void idleAppClosesAWholeLimitAfterTheLastTap() throws InterruptedException {
        final MainActivity activity = Host.launch().get();
        final long limit = ReflectionHelpers.getStaticField(ElapsedTimeManager.class, "TIME_LIMIT");

        idleFor(limit - 1000);
        assertFalse(activity.isFinishing());
        Host.tap(Host.showCameraSurface(activity));
        // More than the limit has now passed since launch, but the tap restarted the count, so the
        // activity is still up.
        idleFor(limit - 1000);
        assertFalse(activity.isFinishing());
        // This makes limit+1000 since the tap, past the limit.
        idleFor(2000);
        assertTrue(activity.isFinishing());
    }
}
