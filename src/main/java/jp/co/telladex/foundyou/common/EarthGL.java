/*
 * Draws a unit sphere as a rotating background. The renderer builds its vertex and color buffers
 * once, in its constructor. The view's render thread then calls onSurfaceCreated, onSurfaceChanged
 * and onDrawFrame. The only state shared across threads is isAnimating: fireAnimation and
 * stopAnimation may set it from any thread, and each frame reads it to decide whether the angle
 * advances. While stopped, the sphere is still drawn at its last angle.
 */
package jp.co.telladex.foundyou.common;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 背景で回る地球.<br>
 * 海と陸を塗り分けた球を描き, アニメーション中は回転させる.<br>
 */
public class EarthGL extends GLSurfaceView {

	private EarthRenderer renderer;

	public EarthGL(Activity activity) {
		super(activity);
		renderer = new EarthRenderer();
		setRenderer(renderer);
	}

	/**
	 * 回転を開始する. どのスレッドから呼んでもよい.
	 */
	public void fireAnimation() {
		renderer.isAnimating = true;
	}

	public void stopAnimation() {
		renderer.isAnimating = false;
	}

	public void destroy() {
		stopAnimation();
		destroyDrawingCache();
	}

	private static class EarthRenderer implements GLSurfaceView.Renderer {
		// 緯度方向, 経度方向の分割数
		private static final int STACKS = 24;
		private static final int SLICES = 48;
		// 1フレームの回転角(度)
		private static final float ROTATION_STEP = 0.5f;

		/**
		 * Volatile because the UI thread writes it and the render thread reads it each frame.
		 */
		private volatile boolean isAnimating;
		private float angle;
		private FloatBuffer vertices;
		private FloatBuffer colors;

		EarthRenderer() {
			// With 24 bands of 49 slice edges and two vertices per edge, count is 24*49*2 = 2352;
			// the buffers hold 2352*3 position floats and 2352*4 color floats, 4 bytes each.
			int count = STACKS * (SLICES + 1) * 2;
			vertices = ByteBuffer.allocateDirect(count * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			colors = ByteBuffer.allocateDirect(count * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			for(int i = 0; i < STACKS; i++) {
				// Bands run from the top pole downward, and each edge puts the upper ring point
				// before the lower one, so the whole list can be drawn as one triangle strip.
				for(int j = 0; j <= SLICES; j++) {
					putVertex(Math.PI * i / STACKS, 2 * Math.PI * j / SLICES);
					putVertex(Math.PI * (i + 1) / STACKS, 2 * Math.PI * j / SLICES);
				}
			}
			// The put calls left both buffers positioned at their end; rewinding makes the GL
			// pointers read from the first float.
			vertices.position(0);
			colors.position(0);
		}

		/**
		 * latitude is measured from +Y, so 0 gives (0,1,0) and PI/2 lies on the equator; the
		 * radius is 1.
		 */
		private void putVertex(double latitude, double longitude) {
			vertices.put((float) (Math.sin(latitude) * Math.cos(longitude)));
			vertices.put((float) Math.cos(latitude));
			vertices.put((float) (Math.sin(latitude) * Math.sin(longitude)));
			// 陸は緑, 海は青
			boolean land = Math.sin(longitude * 3) * Math.sin(latitude * 2) > 0.3;
			colors.put(land ? 0.2f : 0.1f).put(land ? 0.7f : 0.3f).put(land ? 0.2f : 0.8f).put(1.0f);
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0x17 / 255f, 0xa1 / 255f, 0xff / 255f, 1.0f);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			float ratio = (float) width / height;
			// Near 3 and far 7 bracket the sphere, which sits at z -5 with radius 1 and so spans
			// depths 4 to 6.
			gl.glFrustumf(-ratio, ratio, -1, 1, 3, 7);
		}

		public void onDrawFrame(GL10 gl) {
			if(isAnimating) {
				// At 0.5 degrees per frame, one turn takes 720 frames; the modulo keeps angle
				// below 360.
				angle = (angle + ROTATION_STEP) % 360;
			}
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(0, 0, -5);
			gl.glRotatef(angle, 0, 1, 0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, STACKS * (SLICES + 1) * 2);
		}
	}
}
