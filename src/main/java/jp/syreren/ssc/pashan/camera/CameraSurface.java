/*
 * Shows either the back camera's preview or a fixed background bitmap on a SurfaceView, and passes
 * camera events and touch-downs to a CameraCallback. The surface lifecycle drives the camera.
 * surfaceCreated opens it unless a background image is set. surfaceChanged either draws the image
 * or turns, sizes and starts the preview. surfaceDestroyed releases it. setBackgroundImage
 * releases the camera and paints the bitmap. releaseBackgroundImage only clears the bitmap, so the
 * camera opens again at the next surfaceCreated. callback is used without a null check, so it has
 * to be set before the surface is created or touched.
 */
package jp.syreren.ssc.pashan.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * カメラプレビュー(または背景画像)を表示するSurfaceView<br/>
 * カメラのイベントと画面のタップを{@link CameraCallback}へ通知する。
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

	/** 背面カメラのセンサーの向き(端末の自然な向きに対する角度) */
	private static final int BACK_CAMERA_ORIENTATION = 90;

	/**
	 * Null whenever no camera is held; isCameraOpened, startPreview and surfaceChanged all branch
	 * on this.
	 */
	private Camera camera;
	private CameraCallback callback;
	private Bitmap backgroundImage;
	/**
	 * Set only in surfaceChanged when a camera is open; it stays 0 until then.
	 */
	private int cameraPreviewRotation;

	public CameraSurface(final Context context) {
		super(context);
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Android 3.0より前の端末では、カメラプレビューに必要
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCallback(final CameraCallback callback) {
		this.callback = callback;
	}

	/**
	 * 背景画像が設定されていなければ、背面カメラを開いてプレビューの表示先にする。
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		if (backgroundImage != null) {
			return;
		}
		try {
			// null when the device has no back camera; throws when the camera is in use.
			camera = Camera.open();
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
		} catch (final Exception e) {
			// Releases a camera that opened but could not take the preview display, and leaves the
			// field null so that the failure callback below fires.
			stopCameraPreview();
		}
		// Covers both a null result from open and an exception. It is not reached in
		// background-image mode, which returned above.
		if (camera == null) {
			callback.onCameraOpenFailed();
		}
	}

	/**
	 * 画面の向きに合わせてプレビューを回転させ、Surfaceに最も近いプレビュー・撮影サイズを選んでプレビューを開始する。
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		if (camera == null) {
			// No camera, either in image mode or after a failed open; drawBackgroundImage does
			// nothing when no image is set.
			drawBackgroundImage();
			return;
		}
		// The orientation and the preview and picture sizes are changed with the preview stopped;
		// it is started again at the end.
		camera.stopPreview();

		// getRotation gives 0 to 3, so multiplying by 90 gives degrees.
		final int displayRotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation() * 90;
		// Worked values: a display at 0 gives 90; at 90 it gives 0; at 270 it gives
		// (90-270+360)%360 = 180. The +360 keeps the result non-negative.
		cameraPreviewRotation = (BACK_CAMERA_ORIENTATION - displayRotation + 360) % 360;
		camera.setDisplayOrientation(cameraPreviewRotation);

		// Camera sizes are in the sensor's orientation, so a turned preview compares the surface
		// turned too.
		final boolean isTurned = cameraPreviewRotation % 180 != 0;
		// For example, a 320x470 surface with a rotation of 90 is compared as 470x320.
		final int cameraWidth = isTurned ? height : width;
		final int cameraHeight = isTurned ? width : height;
		final Camera.Parameters parameters = camera.getParameters();
		// The picture size is chosen by the same nearest rule against the same target, so both
		// sizes are near the surface's size.
		final Camera.Size previewSize = getNearestSize(parameters.getSupportedPreviewSizes(), cameraWidth, cameraHeight);
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		final Camera.Size pictureSize = getNearestSize(parameters.getSupportedPictureSizes(), cameraWidth, cameraHeight);
		parameters.setPictureSize(pictureSize.width, pictureSize.height);
		camera.setParameters(parameters);
		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		stopCameraPreview();
	}

	/**
	 * Returns the entry with the smallest sum |width difference| + |height difference|; the strict
	 * < keeps the earlier entry on a tie, and an empty list gives null. Example: for a 470x320
	 * target, 640x480 scores 170+160=330 and 320x240 scores 150+80=230, so 320x240 wins.
	 */
	private static Camera.Size getNearestSize(final List<Camera.Size> sizes, final int width, final int height) {
		Camera.Size nearest = null;
		for (final Camera.Size size : sizes) {
			if (nearest == null || Math.abs(size.width - width) + Math.abs(size.height - height)
					< Math.abs(nearest.width - width) + Math.abs(nearest.height - height)) {
				nearest = size;
			}
		}
		return nearest;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Only ACTION_DOWN is forwarded, so each tap reports once. Returning true consumes the
		// down, so the rest of the gesture keeps coming to this view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			callback.onScreenTapped((int) event.getX(), (int) event.getY());
		}
		return true;
	}

	/**
	 * @return プレビューの回転角度(度)。撮影したJPEGもこの角度だけ回転させる。
	 */
	public int getCameraPreviewRotation() {
		return cameraPreviewRotation;
	}

	public boolean isCameraOpened() {
		return camera != null;
	}

	/**
	 * 撮影する。シャッター・RAW・JPEGの各コールバックは{@link CameraCallback}へ渡される。
	 */
	public void startTakePicture() {
		// The three anonymous callbacks only forward to callback, so the order of shutter, raw and
		// JPEG is the order in which the Camera API delivers them.
		camera.takePicture(new Camera.ShutterCallback() {

			@Override
			public void onShutter() {
				callback.onShutter();
			}
		}, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(final byte[] data, final Camera camera) {
				callback.onRawPictureTaken(data, camera);
			}
		}, new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(final byte[] data, final Camera camera) {
				callback.onJpegPictureTaken(data, camera);
			}
		});
	}

	/**
	 * 撮影後にプレビューを再開する。カメラを開いていなければ何もしない。
	 */
	public void startPreview() {
		// The Camera API stops the preview after takePicture; this resumes it.
		if (camera != null) {
			camera.startPreview();
		}
	}

	/**
	 * プレビューを停止し、カメラを解放する。
	 */
	public void stopCameraPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Clearing the field makes repeated calls harmless and makes isCameraOpened report
			// false.
			camera = null;
		}
	}

	/**
	 * 背景画像を設定する。カメラは解放し、プレビューの代わりに画像を表示する。
	 */
	public void setBackgroundImage(final Bitmap bitmap) {
		backgroundImage = bitmap;
		// With the camera released, a later surfaceChanged takes the image branch instead of
		// starting a preview.
		stopCameraPreview();
		drawBackgroundImage();
	}

	public Bitmap getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * 背景画像を解放する。次にSurfaceが生成されたとき、カメラを開く。
	 */
	public void releaseBackgroundImage() {
		if (backgroundImage != null) {
			backgroundImage.recycle();
			// Nulling the field is what lets the next surfaceCreated open the camera.
			backgroundImage = null;
		}
	}

	private void drawBackgroundImage() {
		if (backgroundImage == null) {
			return;
		}
		final SurfaceHolder holder = getHolder();
		// null while the surface does not exist; surfaceChanged draws it then.
		final Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			// Drawn unscaled at the top-left, so the bitmap is expected to be sized to the view
			// already.
			canvas.drawBitmap(backgroundImage, 0, 0, null);
			holder.unlockCanvasAndPost(canvas);
		}
	}
}
