/*
 * Plain data holder that pairs a bubble type with a bubble count and a bubble size, with no
 * behaviour of its own.
 */
package jp.syreren.ssc.pashan.notused;

import jp.syreren.ssc.pashan.glsurface.Bubble;

/**
 * 泡情報
 */
public class BubbleInfo {
	public Bubble.Type type;		// 泡のタイプ
	public int amount;				// 泡の個数
	public float size;				// 泡の大きさ
}
