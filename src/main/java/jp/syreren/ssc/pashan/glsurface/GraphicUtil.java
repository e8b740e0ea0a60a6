package jp.syreren.ssc.pashan.glsurface;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL描画の補助関数
 */
public final class GraphicUtil {

	/**
	 * drawableリソースを読み込み、テクスチャを生成する。<br/>
	 * このメソッドは、描画を行うGL Threadから呼び出されなければならない。
	 *
	 * @param gl {@link GL10}
	 * @param resources リソース
	 * @param resId テクスチャにするdrawableのリソースID
	 * @return 生成したテクスチャのID
	 */
	public static int loadTexture(final GL10 gl, final Resources resources, final int resId) {
		final int[] textures = new int[1];
		final Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);

		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// The texture holds its own copy of the pixels.
		bitmap.recycle();
		return textures[0];
	}
}
