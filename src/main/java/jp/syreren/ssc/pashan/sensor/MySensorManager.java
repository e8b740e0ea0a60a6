/*
 * Turns accelerometer and magnetic-field readings into device orientation. startDetection
 * registers this object for both sensors, and stopDetection removes both registrations. Each time
 * a fresh reading of both kinds is held, onSensorChanged builds a rotation matrix and remaps it so
 * the device Z axis serves as the Y axis. It then derives azimuth, pitch and roll and passes them
 * to the single SensorValue that getSensorValue returns. The working buffers are allocated once
 * and reused on every event.
 */
package jp.syreren.ssc.pashan.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * センサーマネージャー
 *
 */
public class MySensorManager implements SensorEventListener {
    /**
     * Number of registerListener attempts per sensor before giving up.
     */
    private static final int SENSOR_REGISTRATION_TRIAL_COUNT = 5;
    private final SensorManager sensorManager;
    private final SensorValue sensorValue;

    /* センサーデータ処理用変数 */
    private float[] orientation;
    /**
     * The rotation matrix as getRotationMatrix writes it, in device axes.
     */
    private float[] inRotationMatrix;
    /**
     * The same matrix after remapping; this is what getOrientation reads and SensorValue receives.
     */
    private float[] outRotationMatrix;
    /**
     * Latest reading of each sensor; onSensorChanged sets it back to null once it has been used in
     * a computation.
     */
    private float[] geomagnetics;
    private float[] gravities;


    public MySensorManager(Context context) {
        /* センサーマネージャー取得 */
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // センサーデータ保持オブジェクト
        sensorValue = new SensorValue();

        // センサーデータ処理用バッファ
        orientation = new float[3];
        // Nine elements hold a 3x3 rotation matrix; the three-element arrays hold x, y and z
        // values or azimuth, pitch and roll.
        inRotationMatrix = new float[9];
        outRotationMatrix = new float[9];
        geomagnetics = new float[3];
        gravities = new float[3];
    }

    /**
     * 検知開始
     *
     * @return 検知ステータス
     */
    public boolean startDetection() {
    	// 加速度センサーの登録を試みる
    	boolean isAccelerometerSensorRegistered = false;
    	boolean isMagneticFieldSensorRegistered = false;

		// Retries registration; the first success ends the loop, so at most one registration is
		// made per sensor.
		for(int i = 0; i< SENSOR_REGISTRATION_TRIAL_COUNT; i++) {
			// 既定の加速度センサーを取得
	        if(sensorManager.registerListener(this,
	        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	        		SensorManager.SENSOR_DELAY_FASTEST)) {
	        	// 成功したらループを抜ける
	        	isAccelerometerSensorRegistered = true;
	        	break;
	        }
		}

		// 加速度センサー登録成功
        if(isAccelerometerSensorRegistered) {
        	// 地磁気センサーの登録を試みる
    		for(int i = 0; i< SENSOR_REGISTRATION_TRIAL_COUNT; i++) {
    			// 既定の地磁気センサーを取得
    	        if(sensorManager.registerListener(this,
    	        		sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
    	        		SensorManager.SENSOR_DELAY_FASTEST)) {
    	        	// 成功したらループを抜ける
    	        	isMagneticFieldSensorRegistered = true;
    	        	break;
    	        }
    		}

    		// 地磁気センサー登録失敗
            if(!isMagneticFieldSensorRegistered) {
            	// 加速度センサーも解除
            	stopDetection();
            	// unregisterListener(this) also drops the accelerometer registered above, so a
            	// false result leaves no sensor attached.
            	return false;
            } else {
            	// Reached only when both sensors registered.
            	return true;
            }

        // 加速度センサー登録失敗
        } else {
        	// The magnetic sensor is never tried when the accelerometer fails.
        	return false;
        }
    }

    /**
     * 検知停止
     */
    public void stopDetection() {
        // Removes every sensor registered with this listener, both accelerometer and magnetic
        // field.
        sensorManager.unregisterListener(this);
    }

    /* センサー精度変更 */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	/* センサー変更 */
	@Override
	public void onSensorChanged(SensorEvent event) {
	    // センサーの種類でイベント処理を振り分け
	    switch(event.sensor.getType()) {
	    	// 加速度センサー
	    	case Sensor.TYPE_ACCELEROMETER:
	    		// 重力方向を取得
	    		gravities = event.values.clone();
	    		break;
	    	// 地磁気センサー
	    	case Sensor.TYPE_MAGNETIC_FIELD:
	    		// 地磁気方向を取得
	    		geomagnetics = event.values.clone();
	    		break;
	    }

	    // 加速度センサー・地磁気センサーの値が取得できたら、センサー値を処理（計算）してセンサー値保持オブジェクトをセット
	    if (geomagnetics != null && gravities != null) {
	    	/* センサーの値を元に端末の回転行列を取得する */
	    	SensorManager.getRotationMatrix(inRotationMatrix, null, gravities, geomagnetics);

	    	// 回転行列を変換
	    	SensorManager.remapCoordinateSystem(inRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, outRotationMatrix);

	    	/* 取得した回転行列を元に傾きを取得する */
	    	SensorManager.getOrientation(outRotationMatrix, orientation);

            // 回転行列をセット
            sensorValue.setRotaionMatrix(outRotationMatrix);

            // 各センサー値を変数にセット
            sensorValue.setAzimuth(orientation[0]);
            // getOrientation gives azimuth, pitch and roll in radians at indices 0, 1 and 2.
            sensorValue.setPitch(orientation[1]);
            sensorValue.setRoll(orientation[2]);

            // Clearing both means the next orientation waits until a new accelerometer reading and
            // a new magnetic reading have both arrived. For example, two accelerometer events in a
            // row produce no update.
            geomagnetics = null;
            gravities = null;
	    }
	}

    /**
     * Always returns the one instance made in the constructor, which onSensorChanged keeps passing
     * new values to.
     */
    public SensorValue getSensorValue() {
    	return sensorValue;
    }
}
