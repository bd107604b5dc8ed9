/*
 * The title's start button, sized in dp and placed bottom-centre above the banner. It stacks a
 * pressed image over the normal one. A click reaches the listener only while ActionProhibition
 * does not forbid actions. destroy drops the views and references.
 */
package jp.co.telladex.foundyou.title;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.ActionProhibition;
import jp.co.telladex.foundyou.common.Globals;

/**
 * タイトル画面のスタートボタン. 押している間は押下中の画像を表示する.
 */
public class StartButton extends FrameLayout {
	/**
	 * Sizes and margin are in dp and are scaled by Globals.density.
	 */
	private static final int BUTTON_WIDTH = 150;
	private static final float BUTTON_HEIGHT = 50f;
	private static final float BOTTOM_MARGIN = 30f;

	public interface StartButtonListener {
		void onClick();
	}

	private ImageView activeView;
	private Activity activity;
	private StartButtonListener listener;

	/**
	 * Unused directly; the public constructor is the one that sets up the views and listener.
	 */
	private StartButton(Context context) {
		super(context);
	}

	/**
	 * スタートボタンの生成.<br>
	 * このオブジェクトはフレームの下部中央(広告の上)に配置される.<br>
	 */
	public StartButton(Activity activity, StartButtonListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams((int) (BUTTON_WIDTH * Globals.density),
						(int) (BUTTON_HEIGHT * Globals.density));
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// The banner height plus the gap: (50 + 30) dp, which is 120 px at density 1.5.
		layoutParams.bottomMargin = (int) ((Globals.adMobHeight + BOTTOM_MARGIN) * Globals.density);
		setLayoutParams(layoutParams);
		ImageView startButton = new ImageView(activity);
		startButton.setImageResource(R.drawable.start);
		addView(startButton, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added after the normal image so it draws on top while visible.
		activeView = new ImageView(activity);
		activeView.setImageResource(R.drawable.start2);
		activeView.setVisibility(View.INVISIBLE);
		addView(activeView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// StartupActivityの読み込みが終わるまでは禁止されている
				if(!ActionProhibition.isProhibit(StartButton.this.activity)) {
					StartButton.this.listener.onClick();
				}
			}
		});
	}

	/**
	 * 押している間は押下中の画像を表示する.
	 */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		activeView.setVisibility(pressed ? View.VISIBLE : View.INVISIBLE);
	}

	public void destroy() {
		// After this the button shows nothing and the click listener finds listener null.
		destroyDrawingCache();
		removeAllViews();
		activity = null;
		listener = null;
	}
}
