/*
 * Runnable that records mono 16-bit microphone audio on its own loop and reports a loudness level
 * to a listener about every 100 ms. Other threads steer the loop through volatile flags: stop and
 * resume pause and restart the level calculation, release ends the loop, and isReleased reports
 * that the recorder has been freed. A running average of recent peaks switches the log-scale
 * multiplier between a normal and a quiet value.
 */
package jp.syreren.ssc.pashan.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

public class LoudNess implements Runnable {

    /**
     * Uses 8000 Hz when the device model is "sdk", and otherwise the native output rate of the
     * system stream.
     */
    private static final int SAMPLE_RATE = "sdk".equals(Build.MODEL) ? 8000 : AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
    /**
     * Multipliers applied to log10 of the peak ratio; the quiet one halves the reported level.
     */
    private static final int VOLUME_REGISTER_VALUE_NORMAL = 20;
    private static final int VOLUME_REGISTER_VALUE_QUIET = 10;
    private static final int VOLUME_ARRAY_SIZE = 10;
    /**
     * 16384 is half of 32768, the 16-bit full scale; 8192 is a quarter of it.
     */
    private static final int VOLUME_BORDER_QUIET = 16384;
    private static final int VOLUME_BORDER_MINIMUM = 8192;


	/**
	 * Written by other threads and read by the run loop, hence volatile.
	 */
	private volatile boolean isReleased;
    private volatile boolean isReleaseRequired;
    private volatile boolean isStopping;

    private OnReachedVolumeListener mListener;

    private RecordingEventListener recordingEventListener;

    /**
     * 録音停止
     */
    public void stop() {
        // Recording continues while stopped, but no level is computed or reported.
        isStopping = true;
    }

    /**
     * 録音再開
     */
    public void resume() {
        isStopping = false;
    }

    /**
     * 録音処理解放
     */
    public void release() {
        // Only sets a request flag; the loop frees the recorder after its current read or sleep.
        isReleaseRequired = true;
    }

    @Override
    public void run() {

        //優先度を高めに設定
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        //録音に必要なバッファを確保
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;

        // 録音をサポートしているかのチェック
        if (bufferSize <= 0) {
            // A non-positive size means the recording format is unsupported.
            if(recordingEventListener != null){
                recordingEventListener.onStartRecordingFailed();
            }
            // The early returns and the normal end of run all set this flag.
            isReleased = true;
            return;
        }

        //録音に必要になるインスタンスを生成
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        short[] buffer = new short[bufferSize];

        // The listener is read once here, so setting a new one later has no effect on a running
        // loop.
        OnReachedVolumeListener listener = mListener;

        //録音開始
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Log.e(getClass().getName(), e.getMessage());
            audioRecord.release();
            isReleased = true;
            if(recordingEventListener != null){
                recordingEventListener.onStartRecordingFailed();
            }
            return;
        }


        int volume_register = VOLUME_REGISTER_VALUE_NORMAL; // デフォルト

        int[] volume_array = new int[VOLUME_ARRAY_SIZE];
        int volume_index = 0;

        //録音停止するまでループ
        while (!isReleaseRequired) {

            //録音データを読み込み
            audioRecord.read(buffer, 0, bufferSize);

            // The 100 ms sleep is skipped while paused, so the loop keeps reading without pausing.
            if (isStopping) {
                continue;
            }

            //録音データ内の絶対値から音声レベルを算出
            int volume = 0;
            int index = 0;

            int volumeCurrent;
            // The level is taken from the largest absolute sample in the frame.
            for (index = 0; index < bufferSize; index++) {
                volume = Math.max(volume, Math.abs(buffer[index]));
            }

            if (volume < VOLUME_BORDER_MINIMUM) {
                // Integer.MIN_VALUE marks a frame that is too quiet to count; the listener still
                // receives it.
                volumeCurrent = Integer.MIN_VALUE;
            } else {
                // Example: a peak of 16384 with multiplier 20 gives log10(0.5)*20 ≈ -6.02, which
                // becomes -6. Levels therefore run from -12 to 0 with multiplier 20, or -6 to 0
                // with 10.
                volumeCurrent = (int) (Math.log10(volume / 32768.0) * volume_register);
            }

            //最大音声レベルを取得したらリスナーを通じて通知
            if (listener != null)
                listener.onReachedVolume(volumeCurrent);

            if (volumeCurrent != Integer.MIN_VALUE) {

                // 音声反応傾向の検出
                int volume_sum;
                // volume_index counts the filled slots and stops growing at 10.
                if (volume_index < VOLUME_ARRAY_SIZE) {
                    volume_index++;
                }
                // Shifts the stored peaks one slot toward the end and sums them, starting from the
                // new peak.
                for (volume_sum = volume, index = volume_index - 1; index > 0; index--) {
                    volume_array[index] = volume_array[index - 1];
                    volume_sum += volume_array[index];
                }
                // Index 0 always holds the newest peak.
                volume_array[0] = volume;
                // Example: with 3 slots filled holding 20000, 12000 and 10000, the sum is 42000
                // and the average is 14000. That is at most 16384, so the next frame uses the
                // quiet multiplier.
                int ave = volume_sum / volume_index;
                if (ave <= VOLUME_BORDER_QUIET) {
                    volume_register = VOLUME_REGISTER_VALUE_QUIET;
                } else {
                    volume_register = VOLUME_REGISTER_VALUE_NORMAL;
                }
            }

            // Leaves at once on release instead of sleeping first.
            if (isReleaseRequired) {
                break;
            } else {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        //AudioRecordを解放
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            // stop is called only if the recorder is actually recording.
            audioRecord.stop();
        }
        audioRecord.release();
        isReleased = true;
    }

    public boolean isReleased() {
        return isReleased;
    }

    /**
     * Must be called before run starts to take effect.
     */
    public void setOnReachedVolumeListener(OnReachedVolumeListener listener) {
        mListener = listener;
    }

    public static interface OnReachedVolumeListener {
        public void onReachedVolume(int volume);
    }

    /**
     * Read when recording fails to start, so it can be set at any time before that.
     */
    public void setRecordingEventListener(RecordingEventListener listener){
        this.recordingEventListener= listener;
    }

    public static interface RecordingEventListener{
        public void onStartRecordingFailed();
    }
}
