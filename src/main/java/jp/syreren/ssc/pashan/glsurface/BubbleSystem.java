/*
 * Java handle for one native particle system, identified by its SystemType ordinal. The
 * constructor sends the capacity and option ordinal to native init, and each public method
 * forwards its arguments together with that stored ordinal.
 */
package jp.syreren.ssc.pashan.glsurface;

public class BubbleSystem {

	/**
	 * Only ordinals reach native code, so reordering these constants changes which native system
	 * is addressed.
	 */
	public enum SystemType {
		BUBBLE, STAR, KIRAKIRA, STAR2, KIRAKIRA2
	};

	public enum OptionType {
		BUBBLE, STAR, KIRAKIRA
	};

	private final int systemTypeValue;

	public BubbleSystem(final int bubbleCapacity, final SystemType systemType, final OptionType optionType) {
		init(systemType.ordinal(), bubbleCapacity, optionType.ordinal());
		this.systemTypeValue = systemType.ordinal();
	}

	public void addBubble(final int num, final float scale, final Bubble.Type type) {
		addBubble(this.systemTypeValue, num, scale, type.ordinal());
	}

	public void setTexture(final int textureId) {
		setTexture(this.systemTypeValue, textureId);
	}

	private native void init(int systemType, int bubbleNum, int optionType);
	private native void addBubble(int systemType, int bubbleNum, float scale, int type);
	private native void setTexture(int systemType, int textureId);
}
