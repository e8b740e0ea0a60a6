/*
 * Declares the events a camera component reports to its host: video file name lookup, shutter, raw
 * and JPEG picture data, open failure, preview frames and screen taps.
 */
package jp.syreren.ssc.pashan.camera;

import android.hardware.Camera;

public interface CameraCallback {

	public String onGetVideoFilename();
	
	public void onShutter();

	public void onRawPictureTaken(byte[] data, Camera camera);

	public void onJpegPictureTaken(byte[] data, Camera camera);

	public void onCameraOpenFailed();

	public void onPreviewFrame(byte[] data, Camera camera);

	public void onScreenTapped(int x, int y);

}
