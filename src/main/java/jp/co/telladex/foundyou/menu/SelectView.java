/*
 * Builds the stage-select screen as a frame that stacks a centred backdrop image, two arrow images
 * pinned to the left and right edges, and a StageGallery on top, each sized by scaling fixed pixel
 * sizes to the display width. The arrows bounce toward the centre on endlessly reversing translate
 * animations, which fireAnimation starts and stopAnimation cancels. update and destroy are passed
 * on to the gallery, and once destroy has run the fields are null, so no other method may be
 * called afterwards.
 */
package jp.co.telladex.foundyou.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.Globals;

/**
 * ステージのアイコンを中央にGalleryで表示するView
 */
public class SelectView extends FrameLayout {
	private static final float ANIMATION_DISTANCE = 6f;				// selectのアニメーション距離(dpi指定)
	private static final long ANIMATION_DURATION = 200;				// アニメーション時間(msec)
	private static final float SENTAKU_IMAGE_WIDTH = 38f;			// 矢印サイズ(横)※画像サイズ指定(pix)
	private static final float SENTAKU_IMAGE_HEIGHT = 70f;			// 矢印サイズ(縦)※画像サイズ指定(pix)
	private static final float SENTAKU2_IMAGE_HEIGHT = 390f;		// 百葉箱サイズ(縦)※画像サイズ指定(pix)

	private ImageView sentaku1, sentaku3;
	private StageGallery gallery;
	private Animation leftAnimation, rightAnimation;
	
	/**
	 * コンストラクタ
	 * 外部からのはコンストラクタは使用しない
	 * 
	 */
	private SelectView(Context context) {
		super(context);
	}
	
	/**
	 * コンストラクタ
	 * 
	 */
	public SelectView(Activity activity) {
		super(activity);

		// The ad banner height is in dp, so it is multiplied by density to get pixels before it is
		// subtracted; the added 0.5 rounds instead of truncating.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				Globals.displayWidth,
				(int) (Globals.displayHeight - Globals.adMobHeight * Globals.density + 0.5f));
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		this.setLayoutParams(params);
		
		// Every image size below is multiplied by this ratio. For example, a 720-pixel-wide
		// display gives 720/652 ≈ 1.104, so the 390-pixel backdrop becomes (int)(430.7 + 0.5) =
		// 431 pixels tall.
		float scaleRatio = Globals.displayWidth / StageGallery.ORIGINAL_WIDTH_PIX;
		
		// 百葉箱の表示
		ImageView sentaku2 = new ImageView(activity);
		sentaku2.setImageResource(R.drawable.sentaku2);
		sentaku2.setScaleType(ScaleType.FIT_XY);
		
		// レイアウトパラメータをセットして追加
		params = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				(int) (scaleRatio * SENTAKU2_IMAGE_HEIGHT + 0.5f));
		params.gravity = Gravity.CENTER;
		this.addView(sentaku2, params);
		
		// 選択ボタン側の左端の初期化→表示
		sentaku1 = new ImageView(activity);
		sentaku1.setImageResource(R.drawable.sentaku1);
		// レイアウトパラメータをセットして追加
		params = new FrameLayout.LayoutParams(
				(int) (scaleRatio * SENTAKU_IMAGE_WIDTH + 0.5f),
				(int) (scaleRatio * SENTAKU_IMAGE_HEIGHT + 0.5f));
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		this.addView(sentaku1, params);
		
		// 選択ボタン側の右端の初期化→表示
		sentaku3 = new ImageView(activity);
		sentaku3.setImageResource(R.drawable.sentaku3);
		// レイアウトパラメータをセットして追加
		params = new FrameLayout.LayoutParams(
				(int) (scaleRatio * SENTAKU_IMAGE_WIDTH + 0.5f),
				(int) (scaleRatio * SENTAKU_IMAGE_HEIGHT + 0.5f));
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		this.addView(sentaku3, params);
		
		// The gallery is added last so that it draws above the backdrop and the arrows in this
		// FrameLayout.
		gallery = new StageGallery(activity);
		this.addView(gallery);
		
		// アニメーションの設定
		int offset = (int) (ANIMATION_DISTANCE * Globals.density + 0.5f);
		// The left arrow moves right and the right arrow moves left, so both of them move toward
		// the gallery.
		leftAnimation = new TranslateAnimation(0, offset, 0, 0);
		// REVERSE together with INFINITE makes each arrow go out and come back, taking 200 ms each
		// way, until the animation is cancelled.
		leftAnimation.setRepeatMode(Animation.REVERSE);
		leftAnimation.setRepeatCount(Animation.INFINITE);
		leftAnimation.setDuration(ANIMATION_DURATION);
		rightAnimation = new TranslateAnimation(0, -offset, 0, 0);
		rightAnimation.setRepeatMode(Animation.REVERSE);
		rightAnimation.setRepeatCount(Animation.INFINITE);
		rightAnimation.setDuration(ANIMATION_DURATION);
	}
	
	/**
	 * 左右のboxのアニメーションを開始します
	 */
	public void fireAnimation() {
		sentaku1.startAnimation(leftAnimation);
		sentaku3.startAnimation(rightAnimation);
	}

	/**
	 * 左右のboxのアニメーションをストップします
	 */
	public void stopAnimation() {
		// These are the same Animation objects that fireAnimation reuses, so a later fireAnimation
		// call can start them again.
		leftAnimation.cancel();
		rightAnimation.cancel();
	}
	
	/**
	 * Viewの内容を最新の状態に更新します
	 */
	public void update() {
		gallery.update();
	}
	
	/**
	 * リソースを破棄します
	 */
	public void destroy() {
		// 子ビューを削除します
		removeAllViews();
		// アニメーションを終了
		leftAnimation.cancel();
		// The animations, arrows and gallery are nulled here, so fireAnimation, stopAnimation,
		// update and destroy must not be called once destroy has returned.
		leftAnimation = null;
		
		rightAnimation.cancel();
		rightAnimation = null;
		
		// 画像を解放
		sentaku1 = null;
		sentaku3 = null;
		
		// サムネイル群を破棄
		gallery.destroy();
		gallery = null;
	}
}
