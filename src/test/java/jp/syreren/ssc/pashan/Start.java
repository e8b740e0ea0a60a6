package jp.syreren.ssc.pashan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as the launcher does (created, started, resumed) and prints what its screen
 * shows. The renderer stand-in's lines (standard error) tell what the app asked of it. Not a
 * test: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity adds the camera preview 1.5 s after resuming.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        print(activity.findViewById(R.id.mainLayout), "");
    }

    private static void print(final View view, final String indent) {
        final String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        final String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.printf("%s%s%s %dx%d %s%s%n", indent, view.getClass().getSimpleName(), id,
                view.getWidth(), view.getHeight(), visibility, view.isEnabled() ? "" : " disabled");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
