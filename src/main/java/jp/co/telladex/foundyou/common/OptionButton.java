/*
 * A sound toggle that shows one of two image pairs depending on whether the music volume is above
 * zero. A tap flips the volume through BackgroundMusic. The button listens for volume changes only
 * while attached to a window, so it sets its images once from the current volume at construction.
 */
package jp.co.telladex.foundyou.common;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.telladex.foundyou.R;

/**
 * 音のオン/オフを切り替えるボタン. フレームの右下に配置される.<br>
 * BGMの音量が0より大きい間はオン, 0の間はオフの画像を表示する.<br>
 */
public class OptionButton extends FrameLayout implements BackgroundMusic.OnVolumeChangeListener {
	/**
	 * Sizes are in dp and are multiplied by Globals.density; at density 2 the button is 120 by 106
	 * px.
	 */
	private static final int BUTTON_WIDTH = 60;
	private static final float BUTTON_HEIGHT = 53f;

	private ImageView buttonView;
	/**
	 * Stacked above buttonView and visible only while pressed, so the pressed image covers the
	 * normal one.
	 */
	private ImageView activeView;
	private Activity activity;

	private OptionButton(Context context) {
		super(context);
	}

	public OptionButton(Activity activity) {
		super(activity);
		this.activity = activity;
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams((int) (BUTTON_WIDTH * Globals.density),
						(int) (BUTTON_HEIGHT * Globals.density));
		layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		setLayoutParams(layoutParams);
		buttonView = new ImageView(activity);
		addView(buttonView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		activeView = new ImageView(activity);
		activeView.setVisibility(View.INVISIBLE);
		addView(activeView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The listener is registered only in onAttachedToWindow, so the images must be set here
		// first.
		onVolumeChange(BackgroundMusic.getInstance(activity).getVolume());
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 音量は1と0を切り替える. 保存とリスナーへの通知はBackgroundMusicが行う
				BackgroundMusic bgm = BackgroundMusic.getInstance(OptionButton.this.activity);
				// Any positive volume becomes 0, and 0 becomes 1; for example 0.4 goes to 0.
				bgm.setVolume(OptionButton.this.activity, bgm.getVolume() > 0 ? 0.0f : 1.0f);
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

	public void onVolumeChange(float volume) {
		if(volume > 0) {
			buttonView.setImageResource(R.drawable.b_sound1);
			activeView.setImageResource(R.drawable.b_sound1_2);
		} else {
			buttonView.setImageResource(R.drawable.b_sound2);
			activeView.setImageResource(R.drawable.b_sound2_2);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration follows attachment, so a detached button receives no volume callbacks.
		BackgroundMusic.getInstance(activity).addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		BackgroundMusic.getInstance(activity).removeListener(this);
	}
}
