/*
 * Lists the particle kinds whose ordinals are passed to native code.
 */
package jp.syreren.ssc.pashan.glsurface;

public class Bubble {

	public enum Type {
		NONE, BUBBLE, STAR, KIRAKIRA
	};
}
