/*
 * Saves a snapshot on a background thread: it takes the renderer's captured bubble bitmap, draws
 * the camera photo under it when one is set, and writes the result as a JPEG under DCIM/Camera on
 * external storage. The progress dialog is shown in onPreExecute and dismissed in onPostExecute,
 * which then maps the integer result code to a listener call. The caller must have run
 * renderer.prepareBitmap before executing. Otherwise getBitmap returns null, the dereference
 * throws, and the task reports the general error code.
 */
package jp.syreren.ssc.pashan.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.syreren.ssc.pashan.R;
import jp.syreren.ssc.pashan.glsurface.MyRenderer;

/**
 * 画像保存用非同期タスク
 */
public class PictureSavingTask extends AsyncTask<Void, Void, Integer> {

	/** 処理実行結果値：正常に画像が保存できた場合 */
	private static final int PROCESS_CODE_SUCCEEDED = 0x0000;

	/** 処理実行結果値：画像の保存時に何らかのエラーが発生した場合 */
	private static final int PROCESS_CODE_ERROR = 0x0001;

	/** 処理実行結果値：SDカードがマウントされずアクセスできなかった場合 */
	private static final int PROCESS_CODE_SD_CARD_ERROR = 0x0002;

	/** 画像の保存先ディレクトリ */
	private static final String IMAGE_DIRECTORY = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "DCIM/Camera");

	/** GLSurfaceView描画Run */
	private final MyRenderer renderer;

	/** 背景画像用Bitmap */
	private final Bitmap cameraBitmap;

	/** アプリケーションコンテキスト */
	private final Context context;

	/** 画像保存先のファイルパス */
	private String filePath;

	/** 画像保存中を表すダイアログ */
	private ProgressDialog indicator;

	/** 画像保存時のイベント通知リスナー */
	private PictureSavingTaskEventListener listener;

	/**
	 * 画像保存時のイベント通知リスナーインタフェース
	 */
	public interface PictureSavingTaskEventListener {
		public void onPictureSavingSucceeded(String filePath);
		public void onPictureSavingFailed(String errorMessage);
	}

	/**
	 * コンストラクタ（引数指定版）
	 * 
	 * @param context アプリケーションコンテキスト
	 * @param cameraBitmap 背景画像用Bitmap
	 * @param renderer GLSurfaceView描画Run
	 */
	public PictureSavingTask(final Context context, final Bitmap cameraBitmap, final MyRenderer renderer) {
		this.context = context;
		this.cameraBitmap = cameraBitmap;
		this.renderer = renderer;
	}

	@Override
	protected void onPreExecute() {
		this.indicator = ProgressDialog.show(
				context,
				null,
				context.getResources().getString(R.string.camera_saving_message),
				false,
				false,
				null
		);
	}

	@Override
	protected Integer doInBackground(final Void... params) {
		final String storageState = Environment.getExternalStorageState();

		// Any state other than mounted, read-only mounting included, ends the task with the
		// storage error code before any bitmap is touched.
		if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(storageState)) {
			return PROCESS_CODE_SD_CARD_ERROR;
		}

		try {
			final Bitmap bubbleBitmap = renderer.getBitmap();
			final int glWidth = bubbleBitmap.getWidth();
			final int glHeight = bubbleBitmap.getHeight();

			//============================================================
			// 写真とGLSurfaceViewのBitmapを結合
			//============================================================
			// 保存用のBitmapを作成
			final Bitmap saveBitmap = Bitmap.createBitmap(glWidth, glHeight, Bitmap.Config.RGB_565);
			// The output size is the GL surface size, not the photo size.
			final Canvas canvas = new Canvas(saveBitmap);

			if (cameraBitmap == null) {
				// 背景画像の写真が設定できていない場合は、バブルのみ保存
				canvas.drawBitmap(bubbleBitmap, 0, 0, null);
			}
			else {
				// 写真との適切なマージンを計算
				// (写真とGLViewは同じではなく、若干の隙間が生じるためその補正を行う)
				final int marginX = (cameraBitmap.getWidth() - glWidth) / 2;
				// The photo is center-cropped to the GL size. For a 1280x960 photo and a 1200x900
				// surface, the margins are 40 and 30, so the source rect is (40,30)-(1240,930).
				// With an odd difference such as 1281, the margin is 40 and the rect is 1201 wide,
				// so it is scaled down by one pixel.
				final int marginY = (cameraBitmap.getHeight() - glHeight) / 2;
				final Rect photoRect = new Rect(marginX, marginY,
						cameraBitmap.getWidth() - marginX, cameraBitmap.getHeight() - marginY);

				// 写真とバブルのBitmapを結合
				canvas.drawBitmap(cameraBitmap, photoRect, new Rect(0, 0, glWidth, glHeight), null);
				// Drawn second so the bubbles lie on top of the photo.
				canvas.drawBitmap(bubbleBitmap, 0, 0, null);
			}

			// The bubble bitmap is no longer needed once it has been drawn.
			bubbleBitmap.recycle();

			//============================================================
			// 保存処理
			//============================================================
			// ディレクトリが存在しない場合作成する
			final File dir = new File(IMAGE_DIRECTORY);
			// mkdirs also creates missing parents. Its result is not checked: if the directory
			// still cannot be made, createNewFile throws and the task returns PROCESS_CODE_ERROR.
			if(!dir.exists()){
				dir.mkdirs();
			}

			// 画像保存
			final long currentTimeMillis = System.currentTimeMillis();
			// The name is the current time in milliseconds, for example 1700000000000.jpg.
			final String fileName = String.format("%d.jpg", currentTimeMillis); // 現在時刻でファイル名を決定
			final File saveFile = new File(IMAGE_DIRECTORY, fileName);
			// If a file with this name already exists, nothing is written, but the path is still
			// recorded and success is returned.
			if (saveFile.createNewFile()) {
				final OutputStream outputStream = new FileOutputStream(saveFile);
				try {
					// Quality 100 is the highest JPEG quality.
					saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				} finally {
					// Closed in finally so the stream is released even if compress throws.
					outputStream.close();
				}
			}

			saveBitmap.recycle();
			filePath = saveFile.getPath();

			// 保存した画像をメディアとして認識させるためのブロードキャスト
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
		}catch (Exception e) {
			// String.valueOf turns a null message into the text "null" for the log call.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			// Any exception in the block, including IO failures and a null bubble bitmap, maps to
			// the general error code.
			return PROCESS_CODE_ERROR;
		}
		return PROCESS_CODE_SUCCEEDED;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// 使用済みBitmapをGarbageCollection
		System.gc();
		// The dialog is dismissed before the listener runs, so the listener may show its own
		// dialog.
		indicator.dismiss();

		// Without a listener the result is silently dropped.
		if(listener != null){
			switch (result) {
			case PROCESS_CODE_SUCCEEDED:
				listener.onPictureSavingSucceeded(filePath);
				break;
			case PROCESS_CODE_ERROR:
				listener.onPictureSavingFailed(context.getResources().getString(R.string.camera_save_failed));
				break;
			case PROCESS_CODE_SD_CARD_ERROR:
				listener.onPictureSavingFailed(context.getResources().getString(R.string.camera_save_failed_sd_card));
				break;
			}
		}
	}

	/**
	 * イベントリスナーを登録する
	 *
	 * @param listener イベントリスナー
	 */
	public void setPictureSavingTaskEventListener(final PictureSavingTaskEventListener listener) {
		// The listener is read only in onPostExecute, so it can be set any time before the task
		// finishes.
		this.listener = listener;
	}
}
