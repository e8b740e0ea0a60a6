/*
 * Holds the latest rotation matrix and orientation angles so that one side can write them and
 * another can read them. The setter stores a copy of the matrix, and the getter hands back the
 * stored array itself. Nothing here is synchronized or volatile.
 */
package jp.syreren.ssc.pashan.sensor;

/**
 * センサー値保持オブジェクト<br/>
 * MySensorManagerが書き込み、MyRendererが毎フレーム読み出す。
 */
public class SensorValue {
	/** 3x3の回転行列。センサー値が届くまでは単位行列(端末が静止した状態) */
	private float[] rotationMatrix = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	/**
	 * The angles read 0 until the first value is set.
	 */
	private float azimuth;
	private float pitch;
	private float roll;

	public void setRotaionMatrix(final float[] rotationMatrix) {
		// Copied, since the caller reuses its array for the next reading.
		this.rotationMatrix = rotationMatrix.clone();
	}

	public float[] getRotationMatrix() {
		return rotationMatrix;
	}

	public void setAzimuth(final float azimuth) {
		this.azimuth = azimuth;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public void setPitch(final float pitch) {
		this.pitch = pitch;
	}

	public float getPitch() {
		return pitch;
	}

	public void setRoll(final float roll) {
		this.roll = roll;
	}

	public float getRoll() {
		return roll;
	}
}
