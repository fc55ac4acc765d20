/*
 * Runs as a bound service that listens to the device step sensors and writes one database row for
 * each step-detector event. onCreate registers the sensors and builds the shared DBAdapter, and
 * onDestroy unregisters them. Each event opens the adapter, saves the reading with a timestamp and
 * closes the adapter again. Clients get this instance through the CountBinder returned from
 * onBind.
 */
package jp.ralmedor.turtle_mitsui.turtle;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class CountService extends Service implements SensorEventListener {
    public static final String ACTION = "Turtle Counter Service";
    private SensorManager mSensorManager;
    private Sensor mStepDetectorSensor;
    private Sensor mStepConterSensor;
    private Sensor mAccSensor;
    private Sensor mMagSensor;
    /**
     * Static, so it is shared by every instance of the service; onCreate replaces it each time it
     * runs.
     */
    static DBAdapter dbAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        return new CountBinder(this);
    }

    @Override
    public void onCreate() {
        // The step detector and step counter sensor types only exist from KitKat on, so older
        // devices register nothing and mSensorManager stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            mStepConterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            mSensorManager.registerListener(this, mStepConterSensor, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        dbAdapter = new DBAdapter(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        float[] values = event.values;
        // Both sensors are registered, but only step-detector events reach the database, and each
        // such event becomes one row.
        if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            Log.d("type_step_counter", String.valueOf(values[0]));
            dbAdapter.open();
            // The float reading is stored as text such as "1.0".
            dbAdapter.saveSteps(String.valueOf(values[0]));
            dbAdapter.close();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
