/*
 * Robolectric tests of MainActivity's sensor handling. The first test adds an accelerometer and a
 * magnetometer before listeners register. It sends readings, compares the renderer's SensorValue
 * with SensorManager's own maths, and then runs the renderer on Host.GlThread to count texture
 * calls. The second test makes listener registration fail, and the app shows a dialog whose OK
 * button finishes the activity.
 */
package jp.syreren.ssc.pashan;

import static jp.syreren.ssc.pashan.Host.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Collections;

import jp.syreren.ssc.pashan.glsurface.MyRenderer;
import jp.syreren.ssc.pashan.sensor.MySensorManager;
import jp.syreren.ssc.pashan.sensor.SensorValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job 3: tilt reaches the renderer; with no sensors the app ends. */
@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    @Test
    public void readingsReachRendererAsOrientationAndSurfaceChangeLoadsTextures() throws InterruptedException {
        // Stopping after create lets the sensors be added to the shadow manager before the later
        // lifecycle steps register listeners.
        final ActivityController<MainActivity> controller = Host.build().create();
        final ShadowSensorManager sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        final Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magneticField);
        final MyRenderer renderer = Host.renderer(controller.start().postCreate(null).resume().visible().get());
        // Reads the renderer's private mySensorManager field by reflection, since the test needs
        // its SensorValue.
        final SensorValue sensorValue = ((MySensorManager) field(renderer, "mySensorManager")).getSensorValue();
        final float[] gravities = {1f, 6.9f, 6.9f};
        final float[] geomagnetics = {0f, 20f, -40f};

        for (int i = 0; i < 2; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravities).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magneticField, geomagnetics).build());
        }

        final float[] rotation = new float[9];
        final float[] remapped = new float[9];
        final float[] orientation = new float[3];
        // The expected values come from the same SensorManager calls on the same inputs: a
        // rotation matrix without inclination, X and Z remapped, then orientation. The zero
        // tolerance below means the floats must match bit for bit.
        SensorManager.getRotationMatrix(rotation, null, gravities, geomagnetics);
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        SensorManager.getOrientation(remapped, orientation);
        assertArrayEquals(remapped, sensorValue.getRotationMatrix(), 0f);
        assertArrayEquals(orientation,
                new float[] {sensorValue.getAzimuth(), sensorValue.getPitch(), sensorValue.getRoll()}, 0f);

        // GlThread runs the renderer's surface callbacks on its own thread. The sleep gives them
        // time to run, and finish stops the thread before its recorded calls are read.
        final Host.GlThread gl = new Host.GlThread(renderer);
        Thread.sleep(200);
        gl.finish();
        // Three textures are each created and bound once when the surface changes.
        assertEquals(3, Collections.frequency(gl.calls, "glGenTextures"));
        assertEquals(3, Collections.frequency(gl.calls, "glBindTexture"));
    }

    @Test
    public void withoutSensorsDialogOkFinishes() {
        final ActivityController<MainActivity> controller = Host.build().create();
        // Forcing registration to fail makes the app act as if the device had no sensors.
        shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE)).setForceListenersToFail(true);
        final MainActivity activity = controller.start().postCreate(null).resume().visible().get();

        final AlertDialog dialog = Host.dialog();
        assertEquals(Host.string(R.string.dialog_message_sensor_not_detected), Host.message(dialog));
        // Pressing OK on the sensor dialog is the only step between the dialog and the finish that
        // is checked.
        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
