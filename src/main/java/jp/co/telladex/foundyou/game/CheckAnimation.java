/*
 * Plays a check-mark pop centred on a given rectangle together with a sound effect, then hides the
 * image. The constructor places the image and builds a chain of animations back to front, and each
 * listener starts the next step on this view: scale in, jump, fall, crush, rebound, settle, fade.
 * fireAnimation adds the view to the parent and starts the sound and the chain together. The end
 * of the fade and the end of the sound each set a flag, and whichever comes last calls destroy.
 */
package jp.co.telladex.foundyou.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.common.Globals;

@SuppressLint("ViewConstructor")
public class CheckAnimation extends ImageView {


	/**
	 * Check image size in dp, multiplied by Globals.density.
	 */
	private static final float CHECK_IMAGE_WIDTH = 80.0f;
	private static final float CHECK_IMAGE_HEIGHT = 61.0f;
	/**
	 * Fractions of the image width and height that are placed on the centre of bounds.
	 */
	private static final float CHECK_CENTER_LEFT = 0.36f;
	private static final float CHECK_CENTER_TOP = 0.7f;
	/**
	 * The fade waits FADE_BEFORE ms and then runs for FADE_DURATION ms; the scale-in also lasts
	 * FADE_DURATION.
	 */
	private static final long FADE_DURATION = 50;
	private static final long FADE_BEFORE = 400;

	/**
	 * Duration of each middle step: jump, fall, crush, rebound and settle.
	 */
	private static long ANIMATION_DURATION = 70;
	/**
	 * Jump height and crushed height, as fractions of the image's own height.
	 */
	private static final float JUMP_RATIO = 0.5f;
	private static final float CRUSH_RATIO = 0.4f;

	private Activity activity;
	private FrameLayout parentFrame;
	private Animation animation;
	private CheckAnimationListener listener;
	/**
	 * The two flags let destroy wait for both the fade and the sound, in either order.
	 */
	private boolean animationFinished;
	private boolean soundFinished;

	/**
	 * Called when the fade ends, after the view has been made invisible.
	 */
	public interface CheckAnimationListener {
		void animationCompleted(CheckAnimation animation);
	}

	private CheckAnimation(Context context) {
		super(context);
	}

	public CheckAnimation(Activity activity, FrameLayout parentFrame, Rect bounds, CheckAnimationListener listener) {
		this(activity);

		this.activity = activity;
		this.parentFrame = parentFrame;
		this.listener = listener;

		// Example at density 2 with bounds (100,200)-(300,400): the image is 160 x 122, leftMargin
		// = 100 + 100 - 57.6 = 142, topMargin = 200 + 100 - 85.4 = 214.
		int checkWidth = (int) (CHECK_IMAGE_WIDTH * Globals.density + 0.5f);
		int checkHeight = (int) (CHECK_IMAGE_HEIGHT * Globals.density + 0.5f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(checkWidth, checkHeight);
		params.leftMargin = (int) (bounds.left + bounds.width() / 2.f - checkWidth
				* CHECK_CENTER_LEFT);
		params.topMargin = (int) (bounds.top + bounds.height() / 2.f - checkHeight
				* CHECK_CENTER_TOP);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		setLayoutParams(params);

		setImageResource(R.drawable.check);

		// Built last to first because each step takes the one after it. Full run: 50 + 5 * 70 +
		// 400 + 50 = 850 ms.
		Animation fade = createFadeAnimation();
		Animation reverse = createReverseAnimation(fade);
		Animation bound = createBoundAnimation(reverse);
		Animation crush = createCrushAnimation(bound);
		Animation fall = createFallAnimation(crush);
		Animation jump = createJumpAnimation(fall);
		animation = createScaleAnimation(jump);

		animationFinished = false;
		soundFinished = false;
	}

	private Animation createScaleAnimation(final Animation next) {

		final float start = 0.3f;
		final float end = 1.f;
		// Grows from 30% to full size about the image centre.
		Animation animation = new ScaleAnimation(start, end, start, end,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setDuration(FADE_DURATION);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimation(next);
			}
		});

		return animation;
	}

	private Animation createJumpAnimation(final Animation next) {

		final float range = JUMP_RATIO;

		// Rises by half the image's own height; the fall begins at that same offset, so the motion
		// looks continuous.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-range);
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimation(next);
			}
		});

		return animation;
	}

	private Animation createFallAnimation(final Animation nextAnimation) {

		final float range = -JUMP_RATIO;

		// Starts half a height up, where the jump ended, and drops back to rest at a steady rate.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, range, Animation.RELATIVE_TO_SELF,
				0);
		animation.setDuration(ANIMATION_DURATION);
		animation.setInterpolator(new LinearInterpolator());
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimation(nextAnimation);
			}
		});

		return animation;
	}

	private Animation createCrushAnimation(final Animation nextAnimation) {

		final float range = CRUSH_RATIO;

		// Squashes the height to 40% toward the bottom edge (pivot y = 1) and keeps the width.
		Animation animation = new ScaleAnimation(1, 1, 1, range,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.f);
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimation(nextAnimation);
			}
		});

		return animation;
	}

	private Animation createBoundAnimation(final Animation nextAnimation) {

		// Restores the height from 40% while rising 0.45 of the height. AnimationSet(true) gives
		// both parts one interpolator, and the set's duration applies to both.
		final Animation scale = new ScaleAnimation(1, 1, CRUSH_RATIO, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.f);
		final Animation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-0.45f);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scale);
		set.addAnimation(translate);
		set.setDuration(ANIMATION_DURATION);
		set.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimation(nextAnimation);
			}
		});

		return set;
	}

	private Animation createReverseAnimation(final Animation nextAnimation) {

		final float range = -0.25f;

		// Drops from a quarter of the height above rest back down to rest.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, range, Animation.RELATIVE_TO_SELF,
				0);
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startAnimation(nextAnimation);
			}
		});

		return animation;
	}

	private Animation createFadeAnimation() {

		// Holds full opacity for 400 ms, then fades out over 50 ms.
		Animation animation = new AlphaAnimation(1.f, 0.f);
		animation.setDuration(FADE_DURATION);
		animation.setStartOffset(FADE_BEFORE);
		animation.setAnimationListener(new AnimationListener() {


			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The fade has no fillAfter, so the view would be drawn opaque again; hiding it
				// keeps it gone.
				setVisibility(View.INVISIBLE);

				if (CheckAnimation.this.listener != null) {
					CheckAnimation.this.listener
							.animationCompleted(CheckAnimation.this);
				}
		
				// Here animation is the fade passed to this callback, not the field.
				animation.setAnimationListener(null);

				// Whichever of fade end and sound completion comes second calls destroy.
				animationFinished = true;
				if (soundFinished) {
					CheckAnimation.this.destroy();
				}
			}
		});

		return animation;
	}

	public void fireAnimation() {
		// Adds this view to parentFrame, so it is called once per instance; a view that already
		// has a parent cannot be added again.
		parentFrame.addView(this);

		MediaPlayer player = MediaPlayer.create(activity, R.raw.se02);
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Frees the player once the sound ends, then records that the sound is finished.
				mp.reset();
				mp.release();
				mp.setOnCompletionListener(null);

				soundFinished = true;
				if (animationFinished) {
					CheckAnimation.this.destroy();
				}
			}
		});
		// Plays at the background music volume on both channels.
		player.setVolume(BackgroundMusic.getInstance(activity).getVolume(), BackgroundMusic
				.getInstance(activity).getVolume());
		player.start();

		// Starts the chain with the scale-in; sound and animation run side by side.
		startAnimation(animation);
	}

	/**
	 * Drops references only; the view stays in parentFrame, invisible once the fade has ended.
	 */
	public void destroy() {
		animation = null;
		parentFrame = null;
		activity = null;
	}
}
