/*
 * Holds process-wide static values: a GL10 handle, the main activity, a Random seeded from the
 * clock, and an effect type that starts at 0.
 */
package jp.syreren.ssc.pashan.notused;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import jp.syreren.ssc.pashan.MainActivity;

public class Global {
	public static GL10 gl;
	public static Random rand;

	// MainActivityのグローバル変数
	public static MainActivity mainActivity;

	// エフェクトの種類（既定値 0）
	public static int effect_type;

	static {
        // Seeded with the current time, so each process start gets a different sequence.
        rand = new Random(System.currentTimeMillis());
        effect_type=0;
	}
}
