/*
 * Checks that the first menu item switches bubbles from the microphone to the automatic generator
 * and back. Selecting it stops LoudNess, yields at least 20 recorded bubble additions with sizes
 * inside the expected range, and changes the item's title. Selecting it again stops the additions,
 * after which loud microphone input adds bubbles once more.
 */
package jp.syreren.ssc.pashan;

import static jp.syreren.ssc.pashan.Host.await;
import static jp.syreren.ssc.pashan.Host.field;
import static jp.syreren.ssc.pashan.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the menu item that blows bubbles with no sound. */
@RunWith(RobolectricTestRunner.class)
public class AutoBubbleGeneratorTest {

    @Test
    public void menuSwitchesBubblesBetweenGeneratorAndMicrophone() throws InterruptedException {
        final MainActivity activity = Host.launch().get();
        // Swaps in recording systems, so each addBubble after this point is logged as "count size
        // type".
        final List<String> added = Host.recordBubbles(activity);
        final Menu menu = Host.menu(activity);
        final MenuItem item = menu.findItem(Menu.FIRST);
        assertEquals(string(R.string.menu_item_generate_bubbles_automatically), item.getTitle());

        activity.onOptionsItemSelected(item);
        assertTrue((Boolean) field(field(activity, "loudNess"), "isStopping"));
        // The generator thread runs in real time, about 100 ms per request; await keeps idling the
        // main looper while it waits.
        await(() -> added.size() >= 20);
        for (final String bubbles : added) {
            // Levels from -9 to 0 dB: sizes from 0.06 to 0.6.
            final float size = Float.parseFloat(bubbles.split(" ")[1]);
            assertTrue(bubbles, size >= 0.06f && size <= 0.6f);
        }
        activity.onPrepareOptionsMenu(menu);
        assertEquals(string(R.string.menu_item_generate_bubbles_automatically_stop), item.getTitle());

        activity.onOptionsItemSelected(item);
        // The first 200 ms lets any request already under way land before counting. The next 300
        // ms, three generator intervals, must then add nothing.
        Thread.sleep(200);
        final int stopped = added.size();
        Thread.sleep(300);
        assertEquals(stopped, added.size());
        // The largest short as the peak sample is the loudest possible input, so the microphone
        // path has to produce bubbles again.
        Host.soundLevel = Short.MAX_VALUE;
        await(() -> added.size() > stopped);
    }
}
