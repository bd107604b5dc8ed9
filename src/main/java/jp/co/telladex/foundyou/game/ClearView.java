/*
 * Shows a full-size overlay with a background, a light image that rotates behind a title, and a
 * title that bounces in. When the bounce ends it reports through OnCompleteListener. The
 * constructor sizes the overlay from parentFrame, picks the comp or the clear title by
 * isCompleteMode, and builds the title's chain back to front: scale in, jump, fall, crush,
 * rebound, settle. start adds the overlay and runs the title chain alongside the endless light
 * rotation, which keeps turning after onComplete.
 */
package jp.co.telladex.foundyou.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.Globals;

@SuppressLint("ViewConstructor")
public class ClearView extends FrameLayout {


	/**
	 * Called when the title's last step ends, unless destroy has cleared the listener before then.
	 */
	public interface OnCompleteListener {
		void onComplete(ClearView view);
	}

	private static final float CLEAR_IMAGE_WIDTH = 612.0f;
	private static final float CLEAR_IMAGE_HEIGHT = 300.0f;
	private static final float COMP_IMAGE_WIDTH = 568.0f;
	private static final float COMP_IMAGE_HEIGHT = 250.0f;
	/**
	 * The light is scaled so that LIGHT_VALID_SIZE of its LIGHT_SIZE span covers the longer side
	 * of the overlay.
	 */
	private static final float LIGHT_SIZE = 658.0f;
	private static final float LIGHT_VALID_SIZE = 458.0f;
	private static final float COMP_SIDE_MARGIN = 36.0f;
	private static final float CLEAR_SIDE_MARGIN = 14.0f;
	/**
	 * The scale-in lasts FADE_DURATION; each later title step lasts ANIMATION_DURATION; one full
	 * turn of the light takes LIGHT_ANIMATION_DURATION.
	 */
	private static final long FADE_DURATION = 100;
	private static final long LIGHT_ANIMATION_DURATION = 15000;

	private static long ANIMATION_DURATION = 80;
	/**
	 * Jump height and crushed height, as fractions of the title's own height.
	 */
	private static final float JUMP_RATIO = 0.3f;
	private static final float CRUSH_RATIO = 0.6f;

	private FrameLayout parentFrame;
	private OnCompleteListener listener;

	private ImageView title;
	private Animation titleAnimation;

	private ImageView light;
	private Animation lightAnimation;

	private ClearView(Context context) {
		super(context);
	}

	public ClearView(Context context, FrameLayout parentFrame,
			boolean isCompleteMode, final OnCompleteListener listener) {

		super(context);
		this.parentFrame = parentFrame;
		this.listener = listener;

		// Copies the parent's layout-param width and height, so parentFrame must already have
		// layout params with pixel sizes.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				this.parentFrame.getLayoutParams().width,
				this.parentFrame.getLayoutParams().height);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		this.setLayoutParams(params);

		ImageView background = new ImageView(context);
		background.setImageResource(R.drawable.clear_bg);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		this.addView(background, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		light = new ImageView(context);
		light.setImageResource(R.drawable.bg_light);
		light.setScaleType(ImageView.ScaleType.FIT_XY);
		// Example for a 1080 x 1920 overlay: 1920 * 658 / 458 = 2758.4, truncated to 2758, plus 1
		// gives 2759 px square.
		int lightSize = (int) (Math
				.max(params.width, params.height) * LIGHT_SIZE / LIGHT_VALID_SIZE) + 1;
		FrameLayout.LayoutParams lightParams = new FrameLayout.LayoutParams(
				lightSize, lightSize);
		lightParams.gravity = Gravity.CENTER;
		addView(light, lightParams);

		// One full turn every 15 s at steady speed, repeated without end; fillAfter keeps the last
		// angle drawn.
		lightAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		lightAnimation.setInterpolator(new LinearInterpolator());
		lightAnimation.setRepeatCount(Animation.INFINITE);
		lightAnimation.setDuration(LIGHT_ANIMATION_DURATION);
		lightAnimation.setFillAfter(true); 

		title = new ImageView(context);
		LayoutParams titleParams;
		if (isCompleteMode) {
			title.setImageResource(R.drawable.comp);
			// The title art is laid out for a 640-wide screen. With displayWidth 1080 the ratio is
			// 1.6875, so the clear title is 1033 x 506 px.
			float ratio = Globals.displayWidth / 640.0f;
			titleParams = new LayoutParams((int) (ratio * COMP_IMAGE_WIDTH + 0.5f),
					(int) (ratio * COMP_IMAGE_HEIGHT + 0.5f));
		} else {
			title.setImageResource(R.drawable.clear);
			float ratio = Globals.displayWidth / 640.0f;
			titleParams = new LayoutParams((int) (ratio * CLEAR_IMAGE_WIDTH + 0.5f),
					(int) (ratio * CLEAR_IMAGE_HEIGHT + 0.5f));
		}
		titleParams.gravity = Gravity.CENTER;
		this.addView(title, titleParams);

		// Built last to first because each step takes the one after it. Title run: 100 + 5 * 80 =
		// 500 ms before onComplete.
		Animation reverse = createReverseAnimation();
		Animation bound = createBoundAnimation(reverse);
		Animation crush = createCrushAnimation(bound);
		Animation fall = createFallAnimation(crush);
		Animation jump = createJumpAnimation(fall);
		titleAnimation = createScaleAnimation(jump);
	}

	/**
	 * Adds the overlay to parentFrame, so it is called once per instance.
	 */
	public void start() {
		parentFrame.addView(this);

		title.startAnimation(titleAnimation);
		light.startAnimation(lightAnimation);
	}

	/**
	 * Drops references only; with listener cleared, a chain still running no longer reports
	 * completion.
	 */
	public void destroy() {
		listener = null;
		parentFrame = null;
		light = null;
		lightAnimation = null;
		title = null;
		titleAnimation = null;
	}

	private Animation createScaleAnimation(final Animation next) {

		final float start = 0.3f;
		final float end = 1.f;
		// Grows from 30% to full size about the title centre.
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
				title.startAnimation(next);
			}
		});

		return animation;
	}

	private Animation createJumpAnimation(final Animation next) {

		final float range = JUMP_RATIO;

		// Rises by 30% of the title height; the fall begins at that same offset.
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
				title.startAnimation(next);
			}
		});

		return animation;
	}

	private Animation createFallAnimation(final Animation next) {

		final float range = -JUMP_RATIO;

		// Drops back from 30% of the height above rest, at a steady rate.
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
				title.startAnimation(next);
			}
		});

		return animation;
	}

	private Animation createCrushAnimation(final Animation next) {

		final float range = CRUSH_RATIO;

		// Squashes the height to 60% toward the bottom edge (pivot y = 1) and keeps the width.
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
				title.startAnimation(next);
			}
		});

		return animation;
	}

	private Animation createBoundAnimation(final Animation next) {

		// Restores the height from 60% while rising 0.27 of the height; AnimationSet(true) shares
		// one interpolator and the set's duration.
		final Animation scale = new ScaleAnimation(1, 1, CRUSH_RATIO, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				1.f);
		final Animation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				-0.27f);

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
				title.startAnimation(next);
			}
		});

		return set;
	}

	private Animation createReverseAnimation() {

		final float range = -0.15f;

		// Drops from 15% of the height above rest back down to rest.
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
				// Last step of the title chain: reports completion, while the light keeps
				// rotating.
				if (listener != null) {
					listener.onComplete(ClearView.this);
				}
			}
		});

		return animation;
	}
}
