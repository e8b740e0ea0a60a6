/*
 * Stands in for the microphone: a background thread asks the listener for bubbles about every 100
 * ms with a random decibel level, until it is stopped. start makes a thread only while none
 * exists, and stop interrupts the thread and forgets it, so a later start makes a new one. The
 * listener is called on that background thread, not on the UI thread.
 */
package jp.syreren.ssc.pashan.glsurface;

import java.util.Random;

import jp.syreren.ssc.pashan.MainActivity;

/**
 * マイク入力の代わりに、一定間隔でシャボン玉の生成を要求するスレッド
 */
public class AutoBubbleGenerator {

	/** 生成要求の間隔(LoudNessの計測間隔と同じ) */
	private static final long GENERATION_INTERVAL = 100L; // msec

	private final AutoBubbleGeneratorEventListener listener;
	private final Random random = new Random();
	/**
	 * Non-null only while generating; it is read and written only inside the synchronized methods.
	 */
	private Thread thread;

	public interface AutoBubbleGeneratorEventListener {
		/**
		 * @param decibel always above MainActivity.PARTICLE_GENERATE_BORDER_DECIBEL and at most 0
		 */
		public void onBubbleGenerationRequested(int decibel);
	}

	public AutoBubbleGenerator(final AutoBubbleGeneratorEventListener listener) {
		this.listener = listener;
	}

	/**
	 * 自動生成を開始する。開始済みの場合は何もしない。
	 */
	public synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// nextInt(-border) gives 0 to -border-1, so for a negative border the level runs
				// from border+1 to 0.
				while (!Thread.currentThread().isInterrupted()) {
					// -9 to 0 dB: every request is loud enough to make bubbles.
					listener.onBubbleGenerationRequested(MainActivity.PARTICLE_GENERATE_BORDER_DECIBEL + 1
							+ random.nextInt(-MainActivity.PARTICLE_GENERATE_BORDER_DECIBEL));
					try {
						Thread.sleep(GENERATION_INTERVAL);
					} catch (InterruptedException e) {
						// Being interrupted during sleep clears the interrupt flag, so the thread
						// has to return here; the loop check would not see the interrupt.
						return;
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * 自動生成を停止する。
	 */
	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			// Does not wait for the thread to end, so a request already being made can still reach
			// the listener after stop returns.
			thread = null;
		}
	}
}
