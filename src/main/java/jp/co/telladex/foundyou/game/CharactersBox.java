/*
 * Shows a strip at the bottom of the screen where up to four character images sit in slots, and
 * slides them left as characters are removed. The constructor sizes every layer from imageRatio,
 * which scales the 510-unit-wide box art to the available width. setCharacters places each image
 * at slot 4 and slides the first four into slots 0 to 3. removeCharacter queues items, and
 * removeItemFromQueue takes one at a time only while no slide runs; the end listener of a slide
 * batch takes the next. The characters list, characterPosition and characterImages are shared by
 * these methods and kept in step by item.
 */
package jp.co.telladex.foundyou.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.BackGround;
import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.util.ImageFiles;

public class CharactersBox extends FrameLayout {

	/**
	 * Sizes in the units of the box artwork; each is multiplied by imageRatio to get pixels.
	 */
	static final float BORDER_IMAGE_HEIGHT = 7.0f;
	static final float BOX_IMAGE_WIDTH = 510.0f;
	static final float BOX_IMAGE_HEIGHT = 106.0f;

	private static final float BOX_LEFT_MARGIN = 70.0f;
	private static final float BOX_V_MARGIN = 8.0f;
	private static final float CHARACTER_IMAGE_WIDTH = 85.0f;
	private static final float CHARACTER_IMAGE_HEIGHT = 88.4f;
	private static final float CHARACTER_LEFT_MARGIN = 12.0f;
	private static final float CHARACTER_DISTANCE = 124.0f;

	/**
	 * MAX_CHARACTERS bounds the removal queue; DISPLAY_CHARACTERS is the number of slots that are
	 * filled, and also the slot index where new images wait.
	 */
	private static final int MAX_CHARACTERS = 6;
	private static final int DISPLAY_CHARACTERS = 4;

	private float imageRatio;
	private Context context;
	private BackGround backGround;
	private FrameLayout charactersFrame;
	/**
	 * Slot each item was last moved to. It is the start of that item's next slide, because
	 * fillAfter keeps the view drawn there while its layout stays at slot 4.
	 */
	private Map<Item, Integer> characterPosition;
	private Map<Item, ImageView> characterImages;
	private Queue<Item> removedItemQueue;
	private List<Item> characters;
	/**
	 * True while a slide batch started by fireAnimations has not ended; queued removals wait while
	 * it is set.
	 */
	private boolean isAnimating = false;

	private static final long ANIMATION_DURATION = 140;

	private AnimationListener animationListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		// Attached to only one animation per batch, so this runs once per batch; every slide uses
		// the same ANIMATION_DURATION.
		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimating = false;
			removeItemFromQueue();
		}
	};

	public CharactersBox(Context context) {
		super(context);
		this.context = context;

		// Available width is the display less a 70dp left margin, rounded to the nearest pixel.
		final int DISPLAY_BOX_WIDTH = (int) (Globals.displayWidth
				- BOX_LEFT_MARGIN * Globals.density + 0.5f);
		imageRatio = DISPLAY_BOX_WIDTH / BOX_IMAGE_WIDTH;
		// Height covers two vertical margins, the border and the box: 8 * 2 + 7 + 106 = 129 units,
		// so 129 px when imageRatio is 1.
		final int DISPLAY_BOX_HEIGHT = (int) ((BOX_V_MARGIN * 2 + BORDER_IMAGE_HEIGHT + BOX_IMAGE_HEIGHT)
				* imageRatio + 0.5f);

		LayoutParams params = new LayoutParams(Globals.displayWidth,
				DISPLAY_BOX_HEIGHT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		setLayoutParams(params);

		backGround = new BackGround(context, R.drawable.bg_pattern,
				params.width, params.height);
		addView(backGround);

		ImageView border = new ImageView(context);
		border.setImageResource(R.drawable.kyoukaisen);
		LayoutParams borderParams = new LayoutParams(Globals.displayWidth,
				(int) (BORDER_IMAGE_HEIGHT * imageRatio + 0.5f));
		borderParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		addView(border, borderParams);

		ImageView characterBox = new ImageView(context);
		characterBox.setImageResource(R.drawable.character_box);
		LayoutParams boxParams = new LayoutParams(
				(int) (imageRatio * BOX_IMAGE_WIDTH + 0.5f),
				(int) (imageRatio * BOX_IMAGE_HEIGHT + 0.5f));
		boxParams.gravity = Gravity.TOP | Gravity.RIGHT;
		// Centres the box in the space below the border, then moves it down by the border height
		// plus one pixel.
		boxParams.topMargin = (int) ((params.height - borderParams.height
				- boxParams.height) / 2.0f + borderParams.height + 1.0f);
		addView(characterBox, boxParams);

		charactersFrame = new FrameLayout(context);
		// 868 units equals seven slot spacings of 124.
		LayoutParams charactersFrameParams = new LayoutParams(
				(int) (imageRatio * 868.0f + 0.5f),
				(int) (imageRatio * CHARACTER_IMAGE_HEIGHT + 0.5f));
		charactersFrameParams.topMargin = (int) ((params.height - borderParams.height
				- charactersFrameParams.height) / 2.0f + borderParams.height + 0.5f);
		// The box is right-aligned, so its left edge is the full width minus the box width; the
		// character margin is added inside it.
		charactersFrameParams.leftMargin = params.width - boxParams.width
				+ (int) (CHARACTER_LEFT_MARGIN * imageRatio + 0.5f);
		charactersFrameParams.gravity = Gravity.LEFT | Gravity.TOP;
		addView(charactersFrame, charactersFrameParams);

		// Holds at most six pending removals; add throws IllegalStateException when it is full.
		removedItemQueue = new ArrayBlockingQueue<Item>(MAX_CHARACTERS);
	}

	/**
	 * Copies the list so later removals leave the caller's list unchanged. A second call drops the
	 * old images and positions and starts again from slot 4.
	 */
	public void setCharacters(List<Item> characters) {
		this.characters = new ArrayList<Item>(characters);

		if (characterImages != null) {
			charactersFrame.removeAllViews();
			characterImages.clear();
		} else {
			characterImages = new HashMap<Item, ImageView>();
		}

		if (characterPosition != null) {
			characterPosition.clear();
		} else {
			characterPosition = new HashMap<Item, Integer>();
		}

		LayoutParams params = new LayoutParams(
				(int) (imageRatio * CHARACTER_IMAGE_WIDTH + 0.5f),
				(int) (imageRatio * CHARACTER_IMAGE_HEIGHT + 0.5f));
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		// Every image starts at slot 4, at (4 * 124 + 12) * imageRatio from the frame's left edge.
		// The margin is the same for all, so one params object is shared.
		params.leftMargin = (int) ((DISPLAY_CHARACTERS * CHARACTER_DISTANCE + CHARACTER_LEFT_MARGIN) * imageRatio + 0.5f);

		for (Item item : characters) {
			ImageView imageView = new ImageView(context);
			Bitmap image = ImageFiles.bitmapByName(item.getFileName(), context);
			imageView.setImageBitmap(image);
			charactersFrame.addView(imageView, params);
			characterImages.put(item, imageView);
			characterPosition
					.put(item, DISPLAY_CHARACTERS);
		}

		// Slides the first four images from slot 4 into slots 0 to 3; any further images stay at
		// slot 4.
		fireAnimations();
	}

	/**
	 * setCharacters must have run first. The item is queued even during a slide, so removals made
	 * then are applied in order afterwards.
	 */
	public void removeCharacter(Item character) {
		removedItemQueue.add(character);
		removeItemFromQueue();
	}

	private synchronized void removeItemFromQueue() {
		if (removedItemQueue.isEmpty() || isAnimating) {
			return;
		}

		final Item removedItem = removedItemQueue.poll();

		// An item no longer in the list, such as one queued twice, is dropped and the next queued
		// item is tried.
		if (!characters.remove(removedItem)) {
			removeItemFromQueue();
		} else {
			final ImageView imageView = characterImages.remove(removedItem);

			// Detach the view later through the handler instead of immediately
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					charactersFrame.removeView(imageView);
				}
			});
			// Items behind the removed one now have a list index one lower than their stored slot.
			// Example: removing B from [A,B,C,D,E] moves C from 2 to 1, D from 3 to 2 and E from
			// slot 4 to 3.
			characterPosition.remove(removedItem);
			fireAnimations();
			// With no slide started, no end listener takes the next queued item, so it is taken
			// here.
			if (!isAnimating) {
				removeItemFromQueue();
			}
		}
	}

	/**
	 * Only the background is started or stopped here; character slides are driven by
	 * fireAnimations.
	 */
	public void fireAnimation() {
		backGround.fireAnimation();
	}

	public void stopAnimation() {
		backGround.stopAnimation();
	}

	/**
	 * After this the collections, background and frame are null, so the box must not be used
	 * again.
	 */
	public void destroy() {
		animationListener = null;
		if (characters != null) {
			characters.clear();
			characters = null;
		}
		if (characterImages != null) {
			characterImages.clear();
			characterImages = null;
		}
		if (characterPosition != null) {
			characterPosition.clear();
			characterPosition = null;
		}
		backGround.destroy();
		backGround = null;
		charactersFrame = null;
		removeAllViews();
		context = null;
	}

	/**
	 * Compares each of the first four items' stored slot with its list index, starts a slide for
	 * each that differs, and records the new slot.
	 */
	private void fireAnimations() {
		// Reset first so that a call that moves nothing leaves queued removals free to run.
		isAnimating = false;
		AnimationListener listener = animationListener;

		for (int i = 0; i < Math.min(DISPLAY_CHARACTERS, characters.size()); i++) {
			final Item character = characters.get(i);
			final int position = characterPosition.get(character);

			if (position != i) {
				isAnimating = true;

				final ImageView imageView = characterImages.get(character);
				// Offsets are relative to the slot-4 layout position. Slot 4 gives 0 and slot 0
				// gives -4 * 124 * imageRatio, so -496 px when imageRatio is 1.
				final float from = (position - DISPLAY_CHARACTERS)
						* CHARACTER_DISTANCE * imageRatio;
				final float to = (i - DISPLAY_CHARACTERS)
						* CHARACTER_DISTANCE * imageRatio;

				Animation animation = new TranslateAnimation(from, to, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(ANIMATION_DURATION);
				animation.setAnimationListener(listener);

				imageView.startAnimation(animation);
				characterPosition.put(character, i);

				// Only the first slide started gets the listener, so the queue moves on once per
				// batch rather than once per image.
				listener = null;
			}
		}
	}
}
