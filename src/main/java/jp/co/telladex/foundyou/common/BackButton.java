/*
 * A bottom-left back button that plays a click sound and finishes its activity when tapped. It
 * stacks a normal image and a pressed image and shows the pressed one from touch down until up or
 * cancel. ActionProhibition blocks a second tap from the same activity class. setContinueBgmOnBack
 * decides whether the music keeps playing once the activity pauses.
 */
package jp.co.telladex.foundyou.common;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.telladex.foundyou.R;

public class BackButton extends FrameLayout {
	/**
	 * Sizes are in density-independent units scaled by Globals.density; at density 2.0 the button
	 * is 120 by 106 pixels.
	 */
	private static final int BUTTON_WIDTH = 60;
	private static final float BUTTON_HEIGHT = 53f;

	private ImageView activeView;
	private Activity activity;
	private boolean continueBgmOnBack;

	private BackButton(Context context) {
		super(context);
	}

	/**
	 * 戻るボタンの生成.<br>
	 * このオブジェクトはフレームの左下に配置される.<br>
	 * オーナーのActivityの終了処理を行う.
	 * 生成だけでは親Viewに自らを結合させない.<br>
	 */
	public BackButton(Activity activity) {
		super(activity);
		this.activity = activity;
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams((int) (BUTTON_WIDTH * Globals.density),
						(int) (BUTTON_HEIGHT * Globals.density));
		layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		setLayoutParams(layoutParams);
		ImageView backButton = new ImageView(activity);
		backButton.setImageResource(R.drawable.b_back);
		addView(backButton, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		activeView = new ImageView(activity);
		activeView.setImageResource(R.drawable.b_back2);
		activeView.setVisibility(View.INVISIBLE);
		addView(activeView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first tap records the activity's class, so a second tap before a reset is
				// ignored and finish is not repeated.
				if(!ActionProhibition.isProhibit(BackButton.this.activity)) {
					MediaPlayer se = MediaPlayer.create(BackButton.this.activity, R.raw.se01);
					// Each tap makes its own player, which releases itself when the sound ends.
					se.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mp.release();
						}
					});
					se.setVolume(BackgroundMusic.getInstance(BackButton.this.activity).getVolume(), 
							BackgroundMusic.getInstance(BackButton.this.activity).getVolume());
					se.start();
					// Set before finish, so a BackgroundMusic.onPause call as the activity pauses
					// keeps the music only if this is true; false, the default, stops it.
					BackgroundMusic.getInstance(BackButton.this.activity)
							.setShouldContinue(continueBgmOnBack);
					if(!BackButton.this.activity.isFinishing()) {
						BackButton.this.activity.finish();
					}
				}
			}
		});
		this.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					activeView.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					activeView.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
				// Returning false lets the click listener still receive the tap.
				return false;
			}
		});
		continueBgmOnBack = false;
	}

	public void setContinueBgmOnBack(boolean continueBgmOnBack) {
		this.continueBgmOnBack = continueBgmOnBack;
	}

	public void destroy() {
		destroyDrawingCache();
		removeAllViews();
		activeView = null;
		activity = null;
	}
}
