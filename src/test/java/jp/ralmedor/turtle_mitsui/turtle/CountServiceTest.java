/*
 * Checks that a created CountService stores one database row per step-detector event, stores none
 * for a step-counter event, and leaves no sensor listener behind after it is destroyed.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CountServiceTest {
    @Test
    public void storesARowForEachStepDetectorEvent() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        // Both sensors are added before the service is created. Robolectric delivers events only
        // to listeners already registered, so the sends below reach whatever the service
        // registered in create().
        sensors.addSensor(detector);
        sensors.addSensor(counter);
        ServiceController<CountService> service = Robolectric.buildService(CountService.class).create();

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[]{1}).build(), detector);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[]{1}).build(), detector);
        // A counter event carrying 120 must add nothing. The row count below stays at the two
        // detector events.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, new float[]{120}).build(), counter);

        DBAdapter adapter = new DBAdapter(app).open();
        // Two detector events give exactly two rows, whatever their float values. The counter's
        // 120 does not appear as rows.
        assertEquals(2, adapter.getAllSteps().getCount());
        adapter.close();

        service.destroy();
        // hasListener is false only if destroy unregistered the service from every sensor it
        // listened to.
        assertFalse(sensors.hasListener(service.get()));
    }
}
