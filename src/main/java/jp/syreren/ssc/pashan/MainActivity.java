/*
 * Runs a camera screen where sound from the microphone, or an automatic generator, spawns bubbles
 * and sparkles drawn by an OpenGL renderer over the camera preview or a picked gallery image.
 * onCreate stacks a translucent GLSurfaceView in one FrameLayout, and every onResume re-adds the
 * CameraSurface after a delay. onResume also starts a LoudNess recording thread. Its volume
 * callbacks and AutoBubbleGenerator callbacks both feed addBubbleWithVolume. Taking a picture
 * pauses bubble input and rendering, then hands the camera or background bitmap plus the renderer
 * to a PictureSavingTask, which on success offers to mail the file; restartPreview undoes that
 * pause. An ElapsedTimeManager finishes the activity when its limit fires, and onStop finishes it
 * unless the mailer or gallery was launched.
 */
package jp.syreren.ssc.pashan;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import jp.syreren.ssc.pashan.camera.CameraCallback;
import jp.syreren.ssc.pashan.camera.CameraSurface;
import jp.syreren.ssc.pashan.camera.PictureSavingTask;
import jp.syreren.ssc.pashan.common.DialogBuilder;
import jp.syreren.ssc.pashan.glsurface.AutoBubbleGenerator;
import jp.syreren.ssc.pashan.glsurface.Bubble;
import jp.syreren.ssc.pashan.glsurface.MyRenderer;
import jp.syreren.ssc.pashan.sound.LoudNess;

/**
 * Implements CameraCallback because onCreate passes this activity to CameraSurface.setCallback, so
 * taps, shutter, JPEG data and open failures come back here.
 */
public class MainActivity extends Activity implements CameraCallback {

    /**
     * Holds the GLSurfaceView first and the CameraSurface after it; the order of addView calls
     * decides the stacking.
     */
    private FrameLayout cameraPreview;
    private GLSurfaceView glSurfaceView;
    private CameraSurface cameraSurface;
    private ImageButton shootingButton;
    /**
     * One FILL_PARENT params instance shared by both views added to cameraPreview.
     */
    private ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
    private LoudNess loudNess; // 現在のアクティビティ前面で発生した音量を計測するクラス
    public static final int PARTICLE_GENERATE_BORDER_DECIBEL = -10; // パーティクル生成を許容する最低音量のボーダー値。この値よりも大きいとシャボン玉を生成する
    private static final float PARTICLE_SIZE_ADJUSTMENT_VALUE = -0.06f; // Adjustment Value
    private static final float MAX_PARTICLE_SIZE = 0.6f; // MAX size of a particle
    private MyRenderer renderer;
    /**
     * False means microphone volume drives bubbles; true means AutoBubbleGenerator does while
     * LoudNess is stopped. Only the options menu toggles it, and startRecord, stopPreview,
     * restartPreview and onPause branch on it.
     */
    private boolean generateBubblesAutomatically;
    private static final int MENU_ITEM_ID_GENERATE_BUBBLE_AUTOMATICALLY = Menu.FIRST;
    private static final int MENU_ITEM_ID_SELECT_BACKGROUND_IMAGE = Menu.FIRST + 1;
    private static final int MENU_ITEM_ID_CLEAR_BACKGROUND_IMAGE = Menu.FIRST + 2;
    /**
     * Each accepted sound adds 6 bubbles and 5 kirakira particles, both at the same size.
     */
    private static final int ADDING_AMOUNT_BUBBLE = 6;
    private static final int ADDING_AMOUNT_KIRAKIRA = 5;
    private AutoBubbleGenerator autoBubbleGenerator;// 自動生成スレッド
    private boolean isLocked; // ロック状態かどうかのフラグ
    private int defaultVolume = -1; // -1 while onResume has saved no volume to restore
    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY"; // FLURRYKEY
    /**
     * Request codes let onActivityResult tell the mailer's return apart from the gallery pick.
     */
    private static final int REQUEST_CODE_MAILER = 1;
    private static final int REQUEST_CODE_GALLERY = 2;
    private boolean isExternalApplicationRunning; // Intentを使って外部アプリを起動している間、trueとする
    /**
     * Non-negative IDs are the start information and mail confirmation dialogs; negative IDs are
     * error dialogs built with DialogBuilder.createErrorDialog in onCreateDialog.
     */
    private static final int DIALOG_ID_INFORMATION = 0;
    private static final int DIALOG_ID_MAIL = 1;
    private static final int DIALOG_ID_SENSOR_NOT_DETECTED = -1;
    private static final int DIALOG_ID_CAMERA_OPEN_FAILED = -2;
    private static final int DIALOG_ID_START_RECORDING_FAILED = -3;
    private static final int DIALOG_ID_PICTURE_SAVING_FAILED = -4;
    private static final int DIALOG_ID_MAILER_NOT_INSTALLED = -5;
    /**
     * Key under which onPictureSavingFailed passes the failure text to onCreateDialog through
     * showDialog's Bundle.
     */
    private static final String BUNDLE_KEY_ERROR_MESSAGE = "BUNDLE_KEY_ERROR_MESSAGE";
    /**
     * Only the sensor error dialog uses this listener, so confirming that dialog closes the
     * activity.
     */
    private DialogInterface.OnClickListener sensorNotInitializedDialogOnClickListener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    finish(); // アプリTOPに戻る
                }

            };

    /**
     * Registered for ACTION_USER_PRESENT in onCreate. isLocked is set only in onResume, so
     * recording that onResume skipped behind the lock screen starts here once the user unlocks.
     * While isLocked stays true, every later unlock calls startRecord again, which first releases
     * the previous LoudNess.
     */
    BroadcastReceiver unlockedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent receivedIntent) {
            if (isLocked) {
                // スクリーンロックが解除された場合、録音を再開。
                startRecord();
                elapsedTimeManager.start();
            }
        }

    };
    /**
     * Its timer starts together with recording and is reset by every accepted bubble and every
     * screen tap; reaching the limit finishes the activity.
     */
    private ElapsedTimeManager elapsedTimeManager = new ElapsedTimeManager(
            new ElapsedTimeManager.ElapsedTimeManagerEventListener() {

                @Override
                public void onTimeLimit() {
                    finish();
                }

            });
    static {
        // Native libraries load once, when the class is first initialised, before any instance
        // exists; stlport_shared is loaded ahead of Bubble.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("Bubble");
    }
    /**
     * Attached to every new LoudNess in startRecord; addBubbleWithVolume still applies its own
     * decibel threshold to what arrives here.
     */
    private LoudNess.OnReachedVolumeListener onReachedVolumeListener =
            new LoudNess.OnReachedVolumeListener() {
                // 音量がしきい値を越えた時、シャボン玉を発生させます。

                @Override
                public void onReachedVolume(final int decibel) {
                    addBubbleWithVolume(decibel);
                }
            };
    private LoudNess.RecordingEventListener recordingEventListener = new LoudNess.RecordingEventListener() {

        private boolean isStartRecordingFailedDialogDisplayed; // 音声入力デバイスが使用できない旨のダイアログを
                                                               // 表示済みの場合、trueになる
        private final Handler handler = new Handler();

        // The failure may be reported away from the UI thread, so showDialog is posted through a
        // Handler created with the activity on its main thread. startRecord attaches this one
        // listener to every new LoudNess, so the flag limits the dialog to once per activity
        // instance.
        @Override
        public void onStartRecordingFailed() {
            if (!isStartRecordingFailedDialogDisplayed) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        showDialog(DIALOG_ID_START_RECORDING_FAILED);
                    }
                });
                // Set right away, before the posted Runnable runs, so failures arriving in quick
                // succession do not queue more dialogs.
                isStartRecordingFailedDialogDisplayed = true;
            }
        }
    };
    /**
     * Becomes null after onFailedToReceiveAd destroys it, which is why onDestroy checks it.
     */
    private AdView adView;
    private View.OnClickListener onButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // Only the shutter button is given this listener.
            switch (view.getId()) {
                case R.id.takepicture:
                    // The button stays disabled and the ad hidden until restartPreview, or the
                    // mailer's return in onActivityResult, shows them again; this stops a second
                    // tap from starting a second save meanwhile.
                    shootingButton.setEnabled(false);
                    adLayout.setVisibility(View.INVISIBLE);
                    final Bitmap bitmap = cameraSurface.getBackgroundImage();
                    // With a background image set, no camera capture is needed: the image is
                    // composited and saved at once.
                    if (bitmap != null) {
                        prepareForSavingPicture();
                        savePicture(bitmap);
                        playShutterSound();
                    } else if (cameraSurface.isCameraOpened()) {
                        // Camera path: saving goes on asynchronously through onShutter, which
                        // pauses the preview, and onJpegPictureTaken, which calls savePicture; no
                        // shutter sound is played from here.
                        cameraSurface.startTakePicture();
                    } else {
                        prepareForSavingPicture();
                        // With no image and no open camera, the task gets a null bitmap and only
                        // the renderer.
                        savePicture(null);
                        playShutterSound();
                    }
                    break;
            }
        }

        private void playShutterSound() {
            // MediaPlayer.create returns null when the sound file cannot be opened, so the player
            // may be missing on some devices.
            if (shutterSound != null) {
                shutterSound.start();
            }
        }
    };
    private MediaPlayer shutterSound;
    private FrameLayout adLayout;
    /**
     * Rebuilt in onPictureSavingSucceeded for each saved file, because it captures that file's
     * absolute path.
     */
    private DialogInterface.OnClickListener mailConfirmationDialogPositiveButtonClickListener;
    /**
     * Declining or cancelling the mail offer restarts the preview, bubble input and rendering and
     * re-enables the shutter button.
     */
    private DialogInterface.OnClickListener mailConfirmationDialogNegativeButtonClickListener =
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    restartPreview();
                }
            };
    private DialogInterface.OnCancelListener mailConfirmationDialogCancelListener =
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    restartPreview();
                }
            };
    private PictureSavingTask.PictureSavingTaskEventListener pictureSavingTaskEventListener =
            new PictureSavingTask.PictureSavingTaskEventListener() {

                @Override
                public void onPictureSavingSucceeded(final String absolutePath) {
                    // A fresh listener per save, closing over absolutePath, so the mail always
                    // attaches the picture just saved.
                    mailConfirmationDialogPositiveButtonClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Resources resources = getResources();
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_SUBJECT,
                                    resources.getString(R.string.mail_default_title));
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    resources.getString(R.string.mail_default_text));
                            intent.setType("image/jpeg");
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse(String.format("file://%s", absolutePath)));
                            try {
                                startActivityForResult(intent, REQUEST_CODE_MAILER);
                                // Set only after the launch succeeds, so onStop keeps this
                                // activity alive while the mailer is in front; onActivityResult
                                // clears it.
                                isExternalApplicationRunning = true;
                            } catch (final ActivityNotFoundException e) {
                                // When no application can handle the send, onActivityResult never
                                // runs, so the preview is restarted here instead.
                                restartPreview();
                                showDialog(DIALOG_ID_MAILER_NOT_INSTALLED);
                            }
                        }
                    };

                    // showDialog builds a dialog once per ID and then reuses it; removing it first
                    // makes onCreateDialog run again and pick up the new positive listener.
                    removeDialog(DIALOG_ID_MAIL);
                    showDialog(DIALOG_ID_MAIL);
                }

                @Override
                public void onPictureSavingFailed(final String message) {
                    // Removed for the same reason: a cached dialog would still show the previous
                    // message.
                    removeDialog(DIALOG_ID_PICTURE_SAVING_FAILED);
                    final Bundle args = new Bundle();
                    args.putString(BUNDLE_KEY_ERROR_MESSAGE, message);
                    showDialog(DIALOG_ID_PICTURE_SAVING_FAILED, args);
                    // The preview restarts at once, so the error dialog appears over the running
                    // preview.
                    restartPreview();
                }

            };
    /**
     * Lets onCameraOpenFailed show its dialog only once per activity instance.
     */
    private boolean isCameraOpenFailedDialogDisplayed;

    /**
     * Created during construction on the main thread; cameraSurfaceRunnable posts back through it
     * because views may only be changed on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable cameraSurfaceRunnable = new Runnable() {

        private static final int SLEEP_TIME = 1500; // msec
                                                    // CameraSurface以外がすべて描画されるまで待つための待ち時間

        @Override
        public void run() {
            // The sleep runs on the background thread started in onResume, so the UI thread is not
            // blocked for the 1.5 seconds.
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // 透過設定のあるGLSurfaceViewを生成後、必ずCameraSurfaceを後から描画させる。
                    // onResumeが呼ばれるたびに前面に描画されるようにする。
                    if (cameraSurface.getParent() == null) {
                        cameraPreview.addView(cameraSurface, layoutParams);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main);

        cameraPreview = (FrameLayout) findViewById(R.id.camera_preview);
        shootingButton = (ImageButton) findViewById(R.id.takepicture);
        shootingButton.setOnClickListener(onButtonClick);
        renderer = new MyRenderer(this);
        glSurfaceView = new GLSurfaceView(this);
        /* 親Viewが背景画像含めて透過するように設定 */
        glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Places this surface above other surface views in the same window, such as the camera
        // surface, while still below the window's normal views.
        glSurfaceView.setZOrderMediaOverlay(true);
        cameraPreview.addView(glSurfaceView, layoutParams);

        // CameraSurface生成
        cameraSurface = new CameraSurface(this);
        // The callback is set now, but the view itself is only attached later by
        // cameraSurfaceRunnable.
        cameraSurface.setCallback(this);

        adLayout = (FrameLayout) findViewById(R.id.adLayout);
        adView = (AdView) findViewById(R.id.ad);
        final AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {

            @Override
            public void onReceiveAd(final Ad ad) {
            }

            @Override
            public void onPresentScreen(final Ad ad) {
            }

            @Override
            public void onLeaveApplication(final Ad ad) {
            }

            @Override
            public void onFailedToReceiveAd(final Ad ad, final AdRequest.ErrorCode errorCode) {

                // A failed ad request tears the AdView down and shows the view with id nend in its
                // place; adView becomes null for onDestroy.
                adView.setVisibility(View.GONE);
                adView.destroy();
                adView = null;
                findViewById(R.id.nend).setVisibility(View.VISIBLE);
            }

            @Override
            public void onDismissScreen(final Ad ad) {
            }
        });
        // The receiver registered here is unregistered once, either by onStop or by onDestroy,
        // depending on isExternalApplicationRunning.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(unlockedBroadcastReceiver, intentFilter);
        // Automatic bubbles take the same addBubbleWithVolume path as measured volume, so the
        // threshold and size rules apply alike.
        autoBubbleGenerator = new AutoBubbleGenerator(new AutoBubbleGenerator.AutoBubbleGeneratorEventListener() {

            @Override
            public void onBubbleGenerationRequested(final int decibel) {
                addBubbleWithVolume(decibel);
            }
        });
        // Picks the system shutter sound by Build.MODEL: two listed models use their own file
        // names, and every other model uses camera_click.ogg in the same directory.
        final Uri shutterSoundUri =
                Uri.parse(String.format(
                        "file:///system/media/audio/ui/%s",
                        "SC-02C".equals(Build.MODEL) ? "Shutter_01.ogg"
                                : "IS03".equals(Build.MODEL) ? "camera_click.wav"
                                        : "camera_click.ogg"));
        shutterSound = MediaPlayer.create(this, shutterSoundUri);
        // The start information dialog appears on every creation of the activity.
        showDialog(DIALOG_ID_INFORMATION);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session is ended in onStop, and only when the activity is really leaving.
        FlurryAgent.onStartSession(this, FLURRY_KEY);
    }

    // onResume ===============================================================
    @Override
    protected void onResume() {
        super.onResume();
        // すでに設置されている場合を考慮して、一旦取り外してから設置する。
        cameraPreview.removeView(cameraSurface);
        new Thread(cameraSurfaceRunnable).start();

        // A false result from renderer.resume is treated as missing sensors: the GL view,
        // recording, timer and volume are all left alone, and the dialog's button finishes the
        // activity.
        if (!renderer.resume()) {
            // センサーを有効にできなかった場合、エラーを通知し、
            // トップに強制遷移する。
            showDialog(DIALOG_ID_SENSOR_NOT_DETECTED);
        } else {
            glSurfaceView.onResume();
            final KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // On a locked screen, recording and the timer wait for unlockedBroadcastReceiver.
            isLocked = keyguardManager.inKeyguardRestrictedInputMode();
            if (!isLocked) {
                startRecord();
                elapsedTimeManager.start();
            }
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Saves the current music volume and raises it to the maximum; onPause restores it and
            // sets defaultVolume back to -1, so each save is restored once.
            defaultVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Teardown follows onResume's setup: bubble source, GL view, renderer, camera preview,
        // timer, then volume.
        if (generateBubblesAutomatically) {
            autoBubbleGenerator.stop();
        }
        // loudNess is still null if onResume never reached startRecord, for example behind the
        // lock screen on first launch.
        if (loudNess != null) {
            loudNess.release();
        }
        glSurfaceView.onPause();
        renderer.stop();
        cameraSurface.stopCameraPreview();
        elapsedTimeManager.stop();
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (defaultVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, defaultVolume, 0);
            defaultVolume = -1;
        }
    }

    // onStop =================================================================
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving for the mailer or gallery keeps the activity alive; onActivityResult clears the
        // flag. Any other stop tears everything down and finishes. If the activity is destroyed
        // while the other application is in front, onDestroy unregisters the receiver instead.
        if (!isExternalApplicationRunning) { // Intentを使って外部アプリに遷移するときは、アプリを終了させない
            renderer.release();
            unregisterReceiver(unlockedBroadcastReceiver);
            FlurryAgent.onEndSession(this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (shutterSound != null) {
            shutterSound.release();
        }
        if (isExternalApplicationRunning) {
            unregisterReceiver(unlockedBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cleared whichever application returns, so the next onStop finishes the activity again.
        isExternalApplicationRunning = false;
        switch (requestCode) {
            case REQUEST_CODE_MAILER:
                // After the mailer returns, the shutter button and ad are shown again.
                shootingButton.setEnabled(true);
                adLayout.setVisibility(View.VISIBLE);
                break;
            case REQUEST_CODE_GALLERY:
                if (resultCode == RESULT_OK) {
                    // A picked image comes back as a content URI in the result Intent; without one
                    // the background stays as it was.
                    final Uri contentUri = data.getData();
                    if (contentUri == null) {
                        return;
                    }
                    try {
                        final Bitmap original =
                                MediaStore.Images.Media.getBitmap(getContentResolver(), contentUri);
                        final int orgWidth = original.getWidth();
                        final int orgHeight = original.getHeight();
                        final int dispWidth = cameraSurface.getWidth();
                        final int dispHeight = cameraSurface.getHeight();
                        /*
                         * 選択した画像のサイズが端末画面より大きい場合と小さい場合とで場合分け。
                         * 以下サイズ判定を行うための画像の幅に対する倍率を計算する。 画像の高さに対しても同様。
                         */
                        final float rateOfWidth = (float) dispWidth / orgWidth;
                        final float rateOfHeight = (float) dispHeight / orgHeight;
                        // Example for a 480x800 surface: a 960x1600 image gives 0.5 for both rates
                        // and is scaled straight to 480x800.
                        if (rateOfWidth == rateOfHeight) {
                            // 画像の幅と高さの両方に対する比率が等しい場合、縦横比を保ったまま画面いっぱいに画像が表示されるようにする
                            cameraSurface.setBackgroundImage(Bitmap.createScaledBitmap(original,
                                    dispWidth, dispHeight, true));
                        } else {
                            // Each temp size scales one side by the other side's rate. A 480x1200
                            // image gives tempHeight 1200 ≥ 800, so the first branch scales to
                            // 480x1200 and crops rows 200 to 1000. A 960x1280 image gives
                            // tempHeight 640 < 800 and tempWidth 600, so the second branch scales
                            // to 600x800 and crops columns 60 to 540.
                            final int tempWidth = (int) (orgWidth * rateOfHeight);
                            final int tempHeight = (int) (orgHeight * rateOfWidth);
                            if (tempHeight >= dispHeight) {
                                /**
                                 * 端末幅に合うようにリサイズ後、画像上下中央となるようにTrim
                                 */
                                final Bitmap tempBitmap =
                                        Bitmap.createScaledBitmap(original, dispWidth, tempHeight,
                                                true);
                                // Half of the excess height is trimmed from the top; with an odd
                                // excess such as 401, integer division gives offset 200 and the
                                // bottom loses 201.
                                final int offset = (tempHeight - dispHeight) / 2;
                                cameraSurface.setBackgroundImage(Bitmap.createBitmap(tempBitmap, 0,
                                        offset, dispWidth, dispHeight));
                                // The uncropped scaled copy is no longer needed once the crop is
                                // taken, unless the crop returned it as it is.
                                if (tempBitmap != cameraSurface.getBackgroundImage()) {
                                    tempBitmap.recycle();
                                }
                            } else {
                                /**
                                 * 使用できる高さに合わせて画像の高さをリサイズ(このとき端末左右方向にはみ出てしまう部分が発生する)
                                 * 横方向の中心に来るようにTrim
                                 */
                                final Bitmap tempBitmap =
                                        Bitmap.createScaledBitmap(original, tempWidth, dispHeight,
                                                true);
                                // The same centring, applied horizontally to the excess width.
                                final int offset = (tempWidth - dispWidth) / 2;
                                cameraSurface.setBackgroundImage(Bitmap.createBitmap(tempBitmap,
                                        offset, 0, dispWidth, dispHeight));
                                if (tempBitmap != cameraSurface.getBackgroundImage()) {
                                    tempBitmap.recycle();
                                }
                            }
                        }
                        // Scaling returns the original itself when its size already matches.
                        if (original != cameraSurface.getBackgroundImage()) {
                            original.recycle(); // 背景画像の設定が完了したので、表示に必要なくなった本画像のbitmapはメモリ上から解放する。
                        }
                        // Reached only after the image is in place; any exception above skips it.
                        renderer.setBackgroundImageFlag(true);
                    } catch (final Exception e) {
                        // Failures are swallowed here: the message is logged only when
                        // BuildConfig.DEBUG is true, and the renderer flag is not changed.
                        final String message = e.getMessage();
                        if (BuildConfig.DEBUG) {
                            Log.e(getClass().getName(), String.valueOf(message));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // メニュー初期化
        menu.add(Menu.NONE, MENU_ITEM_ID_GENERATE_BUBBLE_AUTOMATICALLY, Menu.NONE, null);
        menu.add(Menu.NONE, MENU_ITEM_ID_SELECT_BACKGROUND_IMAGE, Menu.NONE, getResources()
                .getString(R.string.menu_item_select_background_image));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // 自動生成の状態(ON/OFF)によって、メニューのテキストを変えています。
        menu.findItem(MENU_ITEM_ID_GENERATE_BUBBLE_AUTOMATICALLY).setTitle(
                generateBubblesAutomatically ? getResources().getString(
                        R.string.menu_item_generate_bubbles_automatically_stop) : getResources()
                        .getString(R.string.menu_item_generate_bubbles_automatically));
        // The clear item exists only while a background image is set; the findItem checks keep it
        // from being added twice or removed when absent.
        if (cameraSurface.getBackgroundImage() != null) {
            final MenuItem backgroundImageClearMenu =
                    menu.findItem(MENU_ITEM_ID_CLEAR_BACKGROUND_IMAGE);
            if (backgroundImageClearMenu == null) {
                final String backgroundImageClearMenuText =
                        getResources().getString(R.string.menu_item_clear_background_image);
                menu.add(Menu.NONE, MENU_ITEM_ID_CLEAR_BACKGROUND_IMAGE, Menu.NONE,
                        backgroundImageClearMenuText);
            }
        } else {
            final MenuItem backgroundImageClearMenu =
                    menu.findItem(MENU_ITEM_ID_CLEAR_BACKGROUND_IMAGE);
            if (backgroundImageClearMenu != null) {
                menu.removeItem(MENU_ITEM_ID_CLEAR_BACKGROUND_IMAGE);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_ID_GENERATE_BUBBLE_AUTOMATICALLY:
                // Switching modes stops one bubble source and starts the other, so only one feeds
                // addBubbleWithVolume at a time.
                generateBubblesAutomatically = !generateBubblesAutomatically;
                if (generateBubblesAutomatically) {
                    loudNess.stop(); // 録音を一時停止
                    autoBubbleGenerator.start(); // シャボン玉自動生成を開始させる
                } else {
                    autoBubbleGenerator.stop(); // シャボン玉自動生成を停止させる
                    loudNess.resume(); // 録音再開
                }
                break;
            case MENU_ITEM_ID_SELECT_BACKGROUND_IMAGE:
                final Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
                // Keeps onStop from finishing the activity while the gallery is in front; the
                // result arrives in onActivityResult.
                isExternalApplicationRunning = true;
                break;
            case MENU_ITEM_ID_CLEAR_BACKGROUND_IMAGE:
                // After the image is released, the camera surface is detached and attached again,
                // and the renderer flag is cleared to match.
                cameraSurface.releaseBackgroundImage();
                cameraPreview.removeView(cameraSurface);
                cameraPreview.addView(cameraSurface);
                renderer.setBackgroundImageFlag(false);
                break;
        }

        return true;
    }

    /**
     * Activity calls this only on the first showDialog for an ID, or after removeDialog.
     * DIALOG_ID_PICTURE_SAVING_FAILED expects the args passed through showDialog(id, args).
     */
    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_MAILER_NOT_INSTALLED:
                dialog =
                        DialogBuilder.createErrorDialog(this, getResources().getString(
                                R.string.dialog_message_mailer_not_installed));
                break;
            case DIALOG_ID_PICTURE_SAVING_FAILED:
                dialog = DialogBuilder.createErrorDialog(this, args.getString(BUNDLE_KEY_ERROR_MESSAGE));
                break;
            case DIALOG_ID_START_RECORDING_FAILED:
                dialog =
                        DialogBuilder.createErrorDialog(
                                this,
                                getResources().getString(R.string.dialog_message_start_recording_failed));
                break;
            case DIALOG_ID_CAMERA_OPEN_FAILED:
                dialog =
                        DialogBuilder.createErrorDialog(this,
                                getResources().getString(R.string.dialog_message_camera_open_failed));
                break;
            case DIALOG_ID_SENSOR_NOT_DETECTED:
                dialog =
                        DialogBuilder.createErrorDialog(this,
                                getResources().getString(R.string.dialog_message_sensor_not_detected),
                                sensorNotInitializedDialogOnClickListener);
                break;
            case DIALOG_ID_INFORMATION:
                dialog =
                        DialogBuilder.createDialog(this, null,
                                getResources().getString(R.string.start_dialog));
                break;
            case DIALOG_ID_MAIL:
                dialog =
                        DialogBuilder.createConfirmationDialog(this, getResources().getString(
                                R.string.dialog_message_mail_confirmation),
                                mailConfirmationDialogPositiveButtonClickListener,
                                mailConfirmationDialogNegativeButtonClickListener,
                                mailConfirmationDialogCancelListener);
                break;
            default:
                // Unknown IDs fall back to Activity's default handling.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Releases any running LoudNess and spins until isReleased reports true, so the old recorder
     * is freed before a new one takes the microphone. It then runs the new measurement loop on a
     * thread of its own.
     */
    private void startRecord() {
        // 音声録音開始、音量計測スレッド起動
        if (loudNess != null) { // インスタンスが生成済みの場合、録音を停止させる
            if (!loudNess.isReleased()) {
                loudNess.release();
                while (!loudNess.isReleased()) {
                    ;
                }
            }
        }
        loudNess = new LoudNess();
        loudNess.setOnReachedVolumeListener(onReachedVolumeListener);
        loudNess.setRecordingEventListener(recordingEventListener);
        final Thread thread = new Thread(loudNess);
        thread.start();
        // In automatic mode the new recorder is stopped at once and the generator restarted, so
        // the microphone stays idle.
        if (generateBubblesAutomatically) {
            loudNess.stop();
            autoBubbleGenerator.start();
        }
    }

    /**
     * Only readings above -10 are accepted, so -10 and below add nothing. The size is 0.6 + 0.06 ×
     * decibel: -5 gives 0.3 and -9 gives 0.06. The zero branch gives 0.6, the same as the formula,
     * and positive readings give more than 0.6.
     */
    private void addBubbleWithVolume(final int decibel) {
        // レンダラークラスのシャボン玉生成を呼び出す。
        // 音量に応じて生成するシャボン玉の大きさを変えている。
        if (decibel > PARTICLE_GENERATE_BORDER_DECIBEL) {
            float size; // シャボン玉・kirakiraの大きさ
            if (decibel == 0) {
                size = MAX_PARTICLE_SIZE;
            } else {
                size = MAX_PARTICLE_SIZE - PARTICLE_SIZE_ADJUSTMENT_VALUE * decibel;
            }

            renderer.mBubbleSystem.addBubble(ADDING_AMOUNT_BUBBLE, size, Bubble.Type.BUBBLE);
            renderer.mKiraKiraSystem.addBubble(ADDING_AMOUNT_KIRAKIRA, size, Bubble.Type.KIRAKIRA);
            // An accepted bubble counts as activity and restarts the idle timer.
            elapsedTimeManager.resetElapsedTime();
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.syreren.ssc.pashan.camera.CameraCallback#onCameraOpenFailed()
     */
    @Override
    public void onCameraOpenFailed() {
        // Shown at most once per activity instance, however often the camera fails to open.
        if (!isCameraOpenFailedDialogDisplayed) {
            showDialog(DIALOG_ID_CAMERA_OPEN_FAILED);
            isCameraOpenFailedDialogDisplayed = true;
        }
    }

    /*
     * (non-Javadoc)
     * @see jp.syreren.ssc.pashan.camera.CameraCallback#onScreenTapped(int, int)
     */
    @Override
    public void onScreenTapped(final int x, final int y) {
        // Taps count as activity for the timer just as bubbles do.
        renderer.setScreenTapped();
        elapsedTimeManager.resetElapsedTime();
    }

    /*
     * (non-Javadoc)
     * @see jp.syreren.ssc.pashan.camera.CameraCallback#onPreviewFrame(byte[], android.hardware.Camera)
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // do nothing
    }

    /*
     * (non-Javadoc)
     * @see jp.syreren.ssc.pashan.camera.CameraCallback#onShutter()
     */
    @Override
    public void onShutter() {
        // The camera path reaches prepareForSavingPicture here, before onJpegPictureTaken calls
        // savePicture.
        prepareForSavingPicture();
    }

    /*
     * (non-Javadoc)
     * @see jp.syreren.ssc.pashan.camera.CameraCallback#onRawPictureTaken(byte[], android.hardware.Camera)
     */
    @Override
    public void onRawPictureTaken(final byte[] data, final Camera camera) {
        // do nothing
    }

    /*
     * (non-Javadoc)
     * @see
     * jp.syreren.ssc.pashan.camera.CameraCallback#onJpegPictureTaken(byte[], android.hardware.Camera
     * )
     */
    @Override
    public void onJpegPictureTaken(final byte[] data, final Camera camera) {
        // The decoded JPEG is turned by the preview's rotation so the saved picture matches what
        // was shown; with 0 it is decoded as is.
        final int rotationDegree = cameraSurface.getCameraPreviewRotation();
        Bitmap convertedBitmap;
        if (rotationDegree == 0) {
            convertedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            /**
             * カメラプレビューで画面回転している場合、カメラから取得した画像と見た目の方向を合わせるために回転させる。
             */
            final Bitmap originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegree);
            convertedBitmap =
                    Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                            originalBitmap.getHeight(), matrix, true);
            // Once the rotated copy exists, the unrotated decode is freed.
            originalBitmap.recycle();
        }
        savePicture(convertedBitmap);
    }

    /*
     * (non-Javadoc)
     * @see jp.syreren.ssc.pashan.camera.CameraCallback#onGetVideoFilename()
     */
    @Override
    public String onGetVideoFilename() {
        // The file name is the current time in milliseconds with a .3gp suffix, directly under
        // /sdcard.
        return String.format("/sdcard/%d.3gp", System.currentTimeMillis());
    }

    /**
     * Both save paths call this: renderer.prepareBitmap runs before stopPreview pauses the GL view
     * and stops the renderer.
     */
    private void prepareForSavingPicture() {
        renderer.prepareBitmap();
        stopPreview();
    }

    /**
     * writes images in an asynchronized task
     * @param cameraBitmap captured Bitmap
     */
    private void savePicture(final Bitmap cameraBitmap) {
        // A new task is made for every picture; cameraBitmap is null when there was neither a
        // background image nor an open camera.
        final PictureSavingTask pictureSavingTask =
                new PictureSavingTask(this, cameraBitmap, renderer);
        pictureSavingTask.setPictureSavingTaskEventListener(pictureSavingTaskEventListener);
        pictureSavingTask.execute();
    }

    /**
     * Only the active bubble source is paused, and restartPreview resumes the same one.
     */
    private void stopPreview() {
        if (generateBubblesAutomatically) {
            autoBubbleGenerator.stop();
        } else {
            loudNess.stop();
        }
        glSurfaceView.onPause();
        renderer.stop();
    }

    /**
     * Reverses stopPreview, restarts the camera preview and re-enables the shutter button and ad,
     * ending the state onButtonClick entered.
     */
    private void restartPreview() {
        if (generateBubblesAutomatically) {
            autoBubbleGenerator.start();
        } else {
            loudNess.resume();
        }
        glSurfaceView.onResume();
        renderer.resume();
        cameraSurface.startPreview();
        shootingButton.setEnabled(true);
        adLayout.setVisibility(View.VISIBLE);
    }
}
