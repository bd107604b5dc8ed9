/*
 * Builds a scrolling tiled background. It paints the pattern across one large bitmap, a row and a
 * column bigger than the view needs, and slides it up and left by one tile per cycle, looping
 * forever. Because the shift is exactly one tile, each cycle ends looking like the start, so the
 * motion seems continuous. fireAnimation starts the motion, stopAnimation cancels it, and destroy
 * drops the animation and the image.
 */
package jp.co.telladex.foundyou.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.telladex.foundyou.R;

/**
 * 背景画面に表示されっぱなしのフレーム.<br>
 * 主に背景のアニメーションをつなぐ.<br>
 */
public class BackGround extends FrameLayout {
	private static final long ANIMATION_DURATION = 2000L;

	private ImageView bgContents;
	// アニメーションの保存
	private Animation animation;

	public BackGround(Context context) {
		this(context, R.drawable.bg_pattern,
				Globals.displayWidth, Globals.displayHeight);
	}

	public BackGround(Context context, int resource,
			int viewWidth, int viewHeight) {
		super(context);

		// 背景リソースの読み込み
		Resources res = context.getResources();
		// The pattern is needed only to paint the frame and is recycled once drawn.
		Bitmap bgPattern = BitmapFactory.decodeResource(res, resource);
		int bitmapWidth = bgPattern.getWidth();
		int bitmapHeight = bgPattern.getHeight(); 

		// アニメーションのレイアウトを設定する
		int horizontalPatternNum = 
				(int) (Math.ceil((double) viewWidth / bitmapWidth) + 0.5) + 1; //四捨五入したうえ1を足す
		int verticalPatternNum =
				(int) (Math.ceil((double) viewHeight / bitmapHeight) + 0.5) + 1;
		// For example, a 480-pixel-wide view with 100-pixel tiles gives ceil(4.8) = 5; adding 0.5
		// and truncating leaves 5, and adding 1 makes 6 tiles, 600 pixels. The extra tile fills
		// the gap opened by the one-tile shift.
		int frameWidth = bitmapWidth * horizontalPatternNum;	//アニメーション用のフレームのサイズ
		int frameHeight = bitmapHeight * verticalPatternNum;

		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(frameWidth, frameHeight);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		this.setLayoutParams(layoutParams);

		// フレームに背景を描く
		Bitmap bgBmp = Bitmap.createBitmap(frameWidth, frameHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bgBmp);
		Paint paint = new Paint();	//draw時に指定するPaintオブジェクトを作る
		//パターン描画
		for(int i = 0; verticalPatternNum > i; i++) {
			float vertical = bitmapHeight * i;	//(左上端の)垂直方向座標を計算
			for(int j = 0; horizontalPatternNum > j; j++) {
				float horizontal = bitmapWidth * j;	//(左上端の)水平方向座標を計算
				canvas.drawBitmap(bgPattern, horizontal, vertical, paint);
			}
		}
		// 元の模様画像を解放する
		bgPattern.recycle();

		// 背景コンテンツをレイアウトに追加する
		bgContents = new ImageView(context);
		bgContents.setImageBitmap(bgBmp);
		FrameLayout.LayoutParams bgLayoutParam =
				new FrameLayout.LayoutParams(frameWidth, frameHeight);
		this.addView(bgContents, bgLayoutParam);

		// アニメーションの読み込み
		animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -bitmapWidth,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -bitmapHeight);
		animation.setRepeatCount(Animation.INFINITE);	//ずっと繰り返す
		animation.setInterpolator(new LinearInterpolator());  //一定率でアニメーションさせる
		// Each 2-second cycle moves the image one tile width left and one tile height up.
		animation.setDuration(ANIMATION_DURATION);
	}

	public void fireAnimation() {
		// アニメーション処理をつなぐ
		bgContents.startAnimation(animation);
	}

	public void stopAnimation() {
		// Cancelling the stored animation stops the view running it; fireAnimation can start it
		// again.
		animation.cancel();
	}

	public void destroy() {
		animation.cancel();
		animation = null;
		bgContents = null;
		destroyDrawingCache();
	}
}
