/*
 * The title screen: a logo sized from Globals plus a StartButton that pulses with an endless scale
 * animation. fireAnimation can be called from any thread and posts the start to the UI thread.
 * destroy stops the animation before releasing the button, and fireAnimation skips the start once
 * the button is gone.
 */
package jp.co.telladex.foundyou.title;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.Globals;

/**
 * タイトル画面. ロゴとその下のスタートボタンを持つ.
 */
public class Title extends FrameLayout {
	/**
	 * Each direction takes 600 ms; with REVERSE, one grow-and-shrink cycle takes 1200 ms.
	 */
	private static final long ANIMATION_DURATION = 600L;
	private static final float ANIMATION_SCALE = 1.1f;

	private Activity activity;
	private StartButton startButton;
	private Animation animation;

	private Title(Context context) {
		super(context);
	}

	public Title(Activity activity, StartButton.StartButtonListener listener) {
		super(activity);
		this.activity = activity;
		setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 日本語の端末では日本語のロゴ
		ImageView logo = new ImageView(activity);
		if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			logo.setImageResource(R.drawable.logo_j);
		} else {
			logo.setImageResource(R.drawable.logo_e);
		}
		// 幅いっぱい, 縦横比 2:1 で上から1/6の位置に置く
		LayoutParams logoParams = new LayoutParams(Globals.displayWidth, Globals.displayWidth / 2);
		logoParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		logoParams.topMargin = Globals.displayHeight / 6;
		addView(logo, logoParams);

		startButton = new StartButton(activity, listener);
		// No params are passed, so the StartButton's own bottom-centre params apply.
		addView(startButton);

		// スタートボタンを拡大縮小し続ける
		animation = new ScaleAnimation(1.0f, ANIMATION_SCALE, 1.0f, ANIMATION_SCALE,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(ANIMATION_DURATION);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
	}

	/**
	 * 読み込みスレッドからも呼ばれるため, UIスレッドで開始する.
	 */
	public void fireAnimation() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// destroy may run between posting and running, which sets startButton to null.
				if(startButton != null) {
					startButton.startAnimation(animation);
				}
			}
		});
	}

	public void stopAnimation() {
		startButton.clearAnimation();
	}

	public void destroy() {
		// Runs before startButton is set to null, since stopAnimation uses it.
		stopAnimation();
		startButton.destroy();
		startButton = null;
		animation = null;
		removeAllViews();
	}
}
