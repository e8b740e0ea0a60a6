/*
 * Draws three native particle systems (bubbles, sparkles and stars) on a GLSurfaceView, feeding
 * them sensor orientation and screen taps each frame at roughly 33 ms intervals. A pixel capture
 * runs as a handshake: another thread calls prepareBitmap, the GL thread reads the frame on its
 * next draw and passes the buffer across an Exchanger, and getBitmap turns that buffer into an
 * upright Bitmap. On one particular device model the clear color can switch between white and
 * black, and these requests are applied on the GL thread. Native data is created in the
 * constructor and freed by release.
 */
package jp.syreren.ssc.pashan.glsurface;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.Exchanger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.syreren.ssc.pashan.R;
import jp.syreren.ssc.pashan.sensor.MySensorManager;
import jp.syreren.ssc.pashan.sensor.SensorValue;

/**
 * GLSurfaceViewを描画するレンダラ
 */
public class MyRenderer implements GLSurfaceView.Renderer {
	private final static int CAPACITY_BUBBLE = 200;
	private final static int CAPACITY_STAR = 200;
	private final static int CAPACITY_KIRAKIRA = 1000;

	private final static float VIEWPORT_NEAR = 0.5f;
	private final static float VIEWPORT_FAR = 120f;

	/**
	 * Minimum spacing between frames in milliseconds, about 30 frames per second.
	 */
	private final static int TIME_PER_FRAME = 33;
	/**
	 * Enables white clear-color handling only on this one device model.
	 */
	private final static boolean IS_SPECIAL_DEVICE = "SC-02C".equals(Build.MODEL);

	public BubbleSystem mBubbleSystem;
	public BubbleSystem mKiraKiraSystem;
	public BubbleSystem mStarSystem;

	private final Context mContext;
	private final KeyguardManager keyguardManager;

	private int mWidth;
	private int mHeight;

	private MySensorManager mySensorManager;

	/**
	 * Set from other threads and consumed by at most one frame.
	 */
	private boolean isScreenTapped;
	private long drawedTime;

	private final Exchanger<ByteBuffer> exchanger = new Exchanger<ByteBuffer>();
	private ByteBuffer pixelByteBuffer;
	/**
	 * Volatile because the capturing thread sets it and the GL thread reads it.
	 */
	private volatile boolean isCreatingPixelByteBufferRequested;

	private boolean isGlClearColorRequested;
	private boolean isGlClearColorWhite = IS_SPECIAL_DEVICE;

	public MyRenderer(final Context context) {
		mContext = context;
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		// Native state is keyed by this.hashCode(), the same key release passes to deallocJNI.
		initializeJNI(this.hashCode());

		// メイン
		this.mBubbleSystem = new BubbleSystem(CAPACITY_BUBBLE, BubbleSystem.SystemType.BUBBLE, BubbleSystem.OptionType.BUBBLE);

		// キラキラ
		this.mKiraKiraSystem = new BubbleSystem(CAPACITY_KIRAKIRA, BubbleSystem.SystemType.KIRAKIRA, BubbleSystem.OptionType.KIRAKIRA);

		// コマ型の星
		this.mStarSystem = new BubbleSystem(CAPACITY_STAR, BubbleSystem.SystemType.STAR, BubbleSystem.OptionType.STAR);

		mySensorManager = new MySensorManager(context);
	}

	public void renderMain(GL10 gl) {
		final SensorValue sensorValue = this.mySensorManager.getSensorValue();
		// Only a tap seen in this snapshot is cleared, so a tap arriving after the read stays
		// pending for the next frame.
		final boolean isTapped = isScreenTapped;

		processAll(
				sensorValue.getRotationMatrix(),
				sensorValue.getAzimuth(),
				sensorValue.getPitch(),
				sensorValue.getRoll(),
				isTapped);

		if (isTapped) {
			isScreenTapped = false;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// While the screen is locked, the frame is only cleared, with no pacing, rendering or
		// capture. A pending prepareBitmap keeps waiting until the screen is unlocked.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		}
		else {
			// タイマー処理
			final long now = System.currentTimeMillis();
			final long elapsed = now - drawedTime;
			// If the last frame was 10 ms ago, the thread sleeps 23 ms. At 40 ms it does not sleep
			// at all.
			final long sleep = TIME_PER_FRAME - elapsed;

			if (sleep > 0) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					// NOP
				}
			}

			// The time stored is the one taken before sleeping, so the next frame's elapsed time
			// includes this frame's sleep.
			drawedTime = now;

			// Requests from setBackgroundImageFlag are applied here because setGlClearColor must
			// run on the GL thread.
			if (isGlClearColorRequested) {
				setGlClearColor(gl);
				isGlClearColorRequested = false;
			}

			if (isCreatingPixelByteBufferRequested) {
				// Taken here, so that the next frame does not wait on the exchanger again before
				// prepareBitmap clears the request.
				isCreatingPixelByteBufferRequested = false;
				// With a white background, the capture is rendered on black first. The frame is
				// then drawn again on white, so the visible frame keeps its white background.
				final boolean isWhite = isGlClearColorWhite;
				if (isWhite) {
					// 背景色が白に設定されている為、一度黒にしてレンダリング
					gl.glClearColor(0, 0, 0, 0);
					renderMain(gl);
					gl.glClearColor(1, 1, 1, 0);
				}
				else {
					renderMain(gl);
				}

				// 画像の取得サイズを設定
				final int w = this.mWidth;
				final int h = this.mHeight;
				// Four bytes per RGBA pixel. A 480x800 surface needs 1,536,000 bytes.
				final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(w * h * 4);

				// ピクセルの取得
				gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, byteBuffer);

				if (isWhite) {
					// 白の背景色で再レンダリング
					renderMain(gl);
				}

				// 取得したピクセルを待機中のスレッドへ受け渡す
				try {
					// Blocks until prepareBitmap offers its null, then hands the buffer over.
					exchanger.exchange(byteBuffer);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {
				renderMain(gl);
			}
		}
	}

	/**
	 * 背景色を設定し、JNI側へ設定するモードを通知する。<br/>
	 * このメソッドは、描画を行うGL Threadから呼び出されなければならない。
	 *
	 * @param gl {@link GL10}
	 */
	private void setGlClearColor(final GL10 gl) {
		final boolean isWhite = isGlClearColorWhite;
		final float colorValue = isWhite ? 1 : 0;
		final float alphaValue = 0;

		gl.glClearColor(colorValue, colorValue, colorValue, alphaValue);
		setGlClearColorWhite(isWhite);
	}

	/**
	 * 射影(パース)をgl10に設定の補助関数
	 * @param fovy 視界角(度)
	 * @param aspect アスペクト比
	 * @param zNear 最も近いZ平面までの距離
	 * @param zFar 最も遠いZ平面までの距離
	 */
	public void perspective(GL10 gl, float fovy, float aspect, float zNear, float zFar) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// The argument is half of fovy in radians. For fovy 40, tan(20 degrees) is about 0.364, so
		// top is about 0.182 with zNear 0.5, and right is about 0.109 at aspect 0.6.
		float top = (float)(zNear * Math.tan(fovy * Math.PI / 360.0));
		float bottom = -top;
		float left = bottom * aspect;
		float right = top * aspect;

		gl.glFrustumf(left, right, bottom, top, zNear, zFar);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST );

		// set z-buffer
		gl.glDepthMask(true);
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Runs on every surface change, so the clear color and all three textures are set again
		// each time.
		setGlClearColor(gl);

		// テクスチャ設定
		final Resources res = mContext.getResources();

		// 丸バブル
		final int bubbleId = GraphicUtil.loadTexture(gl, res, R.drawable.bubble);
		this.mBubbleSystem.setTexture(bubbleId);

		// きらきら
		final int kiraKiraId = GraphicUtil.loadTexture(gl, res, R.drawable.kirakira01);
		this.mKiraKiraSystem.setTexture(kiraKiraId);

		// コマ型の星
		final int starId = GraphicUtil.loadTexture(gl, res, R.drawable.star02);
		this.mStarSystem.setTexture(starId);

		// ビューポート設定
		gl.glViewport(0, 0, width, height);

		// 射影方法、クリッピング幅を設定
		perspective(gl, 40f, ((float)width/height), VIEWPORT_NEAR, VIEWPORT_FAR);

		// The capture buffer size and getBitmap both use these values, which stay 0 until the
		// first surface change.
		this.mWidth = width;
		this.mHeight = height;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * 再開時に呼び出される
	 * センサの検出開始とネイティブスレッドの開始を行う
	 *
	 * @return センサの検出を開始できた場合はtrue、それ以外はfalse
	 */
	public boolean resume() {
		// If sensor detection fails, the method returns false and the native thread is not
		// started.
		if (this.mySensorManager.startDetection() == false) {
			// センサが検出されない場合、処理を終了
			return false;
		}
		startNativeThread();

		return true;
	}

	/**
	 * 停止時に呼び出される
	 * センサの検出停止とネイティブスレッドの終了を行う
	 */
	public void stop() {
		this.mySensorManager.stopDetection();
		// Native data stays allocated; only release frees it.
		stopJNI();
	}

	/**
	 * ネイティブ側の保持しているデータの解放をする
	 */
	public void release() {
		deallocJNI(this.hashCode());
	}

	/**
	 * 画面がタップされた時に呼び出されるセッター<br/>
	 * このメソッドは描画スレッド以外からも呼び出される可能性がある
	 */
	public void setScreenTapped() {
		this.isScreenTapped = true;
	}

	/**
	 * 現在表示されている画像を取得するためにRendererに
	 * 次のレンダリングループにて画像(ピクセル)を取得するための
	 * 準備をさせる。このメソッドは画像の取得が終了するまで
	 * ブロックする。
	 */
	public void prepareBitmap() {
		// Cleared first so that getBitmap returns null if the exchange is interrupted.
		pixelByteBuffer = null;
		isCreatingPixelByteBufferRequested = true;

		// ピクセルの取得が完了するまでブロック
		try {
			// Must be called from a thread other than the GL thread, because the GL thread is the
			// other side of this exchange.
			pixelByteBuffer = exchanger.exchange(null);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		isCreatingPixelByteBufferRequested = false;
	}

	/**
	 * {@link MyRenderer#prepareBitmap}にて作成された
	 * {@link ByteBuffer}をBitmapにして返す。
	 *
	 * @return {@link Bitmap}
	 */
	public Bitmap getBitmap() {
		// Null when no capture has completed since the last prepareBitmap.
		if (pixelByteBuffer == null) {
			return null;
		}

		// Uses the current surface size, which must match the size used when the buffer was read.
		final Bitmap bitmap =
				Bitmap.createBitmap(this.mWidth, this.mHeight, Bitmap.Config.ARGB_8888);

		bitmap.copyPixelsFromBuffer(pixelByteBuffer);

		// pixelBufferはY軸が逆に格納されている為、再取得
		final Matrix matrix = new Matrix();
		// Rows come from glReadPixels bottom row first, so a vertical flip makes the image
		// upright.
		matrix.setScale(1, -1);
		final Bitmap reBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		bitmap.recycle();

		return reBitmap;
	}

	/**
	 * JNI側のデータを作成する
	 *
	 * @param rendererId データを一意にするための{@link MyRenderer#hashCode()}の値
	 */
	private native void initializeJNI(final int rendererId);
	private native void deallocJNI(final int rendererId);

	/**
	 * ネイティブスレッドを開始する
	 */
	private native void startNativeThread();
	/**
	 * ネイティブスレッドを停止する
	 */
	private native void stopJNI();

	/**
	 * Synchronized, so calls serialize on this renderer's monitor.
	 */
	private synchronized native void processAll(float[] rotMatrix, float azimuth, float pitch, float roll, boolean isScreenTapped);
	private native void setGlClearColorWhite(final boolean isWhite);

	public void setBackgroundImageFlag(final boolean isBackgroundImageSet) {

		// Has no effect on other models. A set background image gives a black clear color, and no
		// image gives white.
		if (IS_SPECIAL_DEVICE) {
			this.isGlClearColorWhite = !isBackgroundImageSet;
			this.isGlClearColorRequested = true;
		}
	}
}
