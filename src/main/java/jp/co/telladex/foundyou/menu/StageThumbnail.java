/*
 * A FrameLayout tile that draws one stage as a board: a background image scaled to the given
 * layout height, with the stage title, key character, cleared/total count, two star marks and a
 * stage thumbnail on top. Every child is placed by a rectangle in 560 x 348 board coordinates,
 * scaled by imageRatio and shifted by the centering paddings computed first in the constructor.
 * update() reloads the stage from the database and rebuilds the key character, count and stars. A
 * click reports the stage to the listener only after setActive(true), and only when
 * ActionProhibition allows it.
 */
package jp.co.telladex.foundyou.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.ActionProhibition;
import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.model.ItemDatabase;
import jp.co.telladex.foundyou.util.ImageFiles;

public class StageThumbnail extends FrameLayout {
	private Activity activity;

	private Item stage;
	private ItemDatabase database;
	
	private FrameLayout keyCharView;
	private FrameLayout countView;
	private ImageView completeMarkView;
	private ImageView clearMarkView;
	private ImageView stageThumbView;
	private ImageView activeMask;

	/**
	 * Scale from board coordinates to pixels; every show method multiplies its frame by this and
	 * adds leftPadding/topPadding, so all three must be set before any show method runs.
	 */
	private float imageRatio;
	private float leftPadding;
	private float topPadding;
	
	/**
	 * False until setActive(true) is called; clicks are ignored while false.
	 */
	private boolean isActive;
	
	public interface ThumbnailListener {
		public void thumbnailClicked(Item item);
	}

	private ThumbnailListener listener;
	
	static final float THUMB_H_MARGIN = 46.0f;
	static final float THUMB_V_MARGIN = 4.0f;
	static final float ITA_IMAGE_WIDTH = 560.0f;
	static final float ITA_IMAGE_HEIGHT = 348.0f;
	
	private StageThumbnail(Context context) {
		super(context);
	}
	
	public StageThumbnail(Item stage, ItemDatabase database, Activity activity, LayoutParams params,ThumbnailListener listener) {
		super(activity);
		
		// coordinates are defined for 560 x 348 image.
		// initialize
		this.activity = activity;
		this.stage = stage;
		this.database = database;
		this.listener = listener;
		setLayoutParams(params);

		// add ita image
		ImageView v = new ImageView(activity);
		v.setImageResource(R.drawable.ita);
		// The height sets the scale, with a vertical margin of 4 units above and below the board;
		// e.g. height 356 gives 356 / (348 + 8) = 1.0, and width 600 gives leftPadding (600 - 560)
		// / 2 = 20 and topPadding (356 - 348) / 2 = 4. A fixed pixel height is needed, since the
		// negative WRAP_CONTENT/MATCH_PARENT constants would make the ratio negative.
		imageRatio = params.height / (ITA_IMAGE_HEIGHT + THUMB_V_MARGIN * 2);
		leftPadding = (params.width - ITA_IMAGE_WIDTH * imageRatio) / 2;
		topPadding = (params.height - ITA_IMAGE_HEIGHT * imageRatio) / 2;
		// Sizes are truncated while margins are rounded with + 0.5f, a pattern repeated for every
		// frame below.
		FrameLayout.LayoutParams boardParams = new FrameLayout.LayoutParams((int)(ITA_IMAGE_WIDTH * imageRatio), (int)(ITA_IMAGE_HEIGHT * imageRatio));
		boardParams.gravity = Gravity.LEFT | Gravity.TOP;
		boardParams.topMargin = (int)(topPadding + 0.5f);
		boardParams.leftMargin = (int)(leftPadding + 0.5f);
		addView(v, boardParams);

		// show stage field title
		showTitle();
		
		// show clear key character view
		showKeyChar();
		
		// show clear count view
		showClearCount();
		
		// show game state (complete/cleared)
		showGameState();
		
		// show stage thumbnail image
		showStageThumbnail();
		
		// Added last with the board's own bounds, so it covers all other children; alpha 160 of
		// 255 leaves the board visible beneath it.
		activeMask = new ImageView(activity);
		activeMask.setImageResource(R.drawable.ita_mask);
		activeMask.setAlpha(160);
		activeMask.setVisibility(View.INVISIBLE);
		addView(activeMask, boardParams);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The mask stays visible after the click until setActive or update hides it again.
				if (isActive && StageThumbnail.this.listener != null && !ActionProhibition.isProhibit(StageThumbnail.this.activity)) {
					activeMask.setVisibility(View.VISIBLE);
					StageThumbnail.this.listener.thumbnailClicked(StageThumbnail.this.stage);
				}
			}
		});		
	}
	
	public synchronized void update() {
		// Reloading by id picks up clear flags saved since construction; the title and thumbnail
		// are not rebuilt, so changes to them are not shown.
		stage = database.findByKey(stage.getId()); // reload
		
		// update subviews
		activeMask.setVisibility(View.INVISIBLE);
		showKeyChar();
		showClearCount();
		showGameState();
	}
	
	public void setActive(boolean value) {
		isActive = value;
		// Also hides a mask left over from an earlier click.
		activeMask.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * After this, update, setActive and the show methods dereference null fields, so no other
	 * method should be called on the tile.
	 */
	public void destroy() {
		stage = null;
		keyCharView = null;
		countView = null;
		completeMarkView = null;
		clearMarkView = null;
		stageThumbView = null;
		activeMask = null;
		
		removeAllViews();
		listener = null;
	}
	
	private static final float TITLE_TEXT_SIZE = 0.75f;
	/**
	 * Frames are (left, top, right, bottom) in board coordinates; the negative top lets the title
	 * rise 10 units above the board.
	 */
	private static final RectF TITLE_FRAME = new RectF(18, -10, 480, 80);

	private void showTitle() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int)((TITLE_FRAME.right - TITLE_FRAME.left) * imageRatio + 0.5f),
				(int)((TITLE_FRAME.bottom - TITLE_FRAME.top) * imageRatio + 0.5f));
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.leftMargin = (int)(TITLE_FRAME.left * imageRatio + leftPadding + 0.5f);
		params.topMargin = (int)(TITLE_FRAME.top * imageRatio + topPadding + 0.5f);

		TextView tw = new TextView(activity);
		// setTextSize takes scaled-pixel units, so 75% of the frame's pixel height is divided by
		// Globals.density; at ratio 1.0 the frame is 90 px tall, giving 67.5 / density.
		tw.setTextSize(TITLE_TEXT_SIZE * params.height / Globals.density);
		tw.setTextColor(Color.WHITE);
		tw.setTypeface(Typeface.DEFAULT_BOLD);		
		tw.setText(stage.getLocalizedTitle());
		addView(tw, params);
	}
	
	private static final RectF CHAR_FRAME = new RectF(52, 112, 212, 268);

	private void showKeyChar() {
		// Removing the old view first makes repeated calls from update replace the character
		// instead of stacking copies.
		if (keyCharView != null) {
			removeView(keyCharView);
			keyCharView = null;
		}

		// show key character
		Item keyItem = database.selectKeyItem(stage.getStageId());
		// With no key item for the stage, the character area stays empty.
		if (keyItem!= null) {
			keyCharView = new FrameLayout(activity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int) ((CHAR_FRAME.right - CHAR_FRAME.left) * imageRatio + 0.5f),
					(int) ((CHAR_FRAME.bottom - CHAR_FRAME.top) * imageRatio + 0.5f));
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.topMargin = (int) (CHAR_FRAME.top * imageRatio + topPadding + 0.5f);
			params.leftMargin = (int) (CHAR_FRAME.left * imageRatio + leftPadding + 0.5f);
			int index = 1; 
			// Index 1 puts the view just above the background (index 0); each later insert at
			// index 1 pushes earlier ones up, and views rebuilt by update also land at index 1, so
			// they always stay under the mask.
			addView(keyCharView, index, params);

			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
					(int) ((CHAR_FRAME.right - CHAR_FRAME.left) * imageRatio + 0.5f),
					(int) ((CHAR_FRAME.bottom - CHAR_FRAME.top) * imageRatio + 0.5f));			
			Bitmap bm = ImageFiles.bitmapByName(keyItem.getFileName(), activity);
			// Only a clear flag of exactly 1 shows the character in colour; any other value gives
			// the silhouette.
			if (keyItem.getClearFlag() == 1) {
				ImageView keyImage = new ImageView(activity); 
				keyImage.setImageBitmap(bm); 
				keyCharView.addView(keyImage, imageParams);
			} else {
				// change the key image to black silhouette.
				if (!bm.isMutable()) {
					// setPixels needs a mutable bitmap, so an immutable one is copied as ARGB_8888
					// and the original recycled.
					Bitmap bm2 = bm.copy(Bitmap.Config.ARGB_8888, true);
					bm.recycle();
					bm = bm2;
				}
				int w = bm.getWidth();
				int h = bm.getHeight();
				int[] pixels = new int[w * h];
				bm.getPixels(pixels, 0, w, 0, 0, w, h);
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int c = pixels[x + y * w];
						// Keeps each pixel's alpha and zeroes its colour, e.g. 0x80FF8800 becomes
						// 0x80000000; fully transparent pixels are left untouched so the outline
						// keeps its shape.
						if (Color.alpha(c) > 0) {
							pixels[x + y * w] = Color.argb(Color.alpha(c), 0, 0, 0);
						}
					}
				}
				bm.setPixels(pixels, 0, w, 0, 0, w, h);
				
				// show black asset
				ImageView keyImage = new ImageView(activity); 
				keyImage.setImageBitmap(bm); 
				keyCharView.addView(keyImage, imageParams);
				
				// show "?" character
				ImageView qImage = new ImageView(activity); 
				qImage.setImageResource(R.drawable.ita_chara_question); 
				// Added after the silhouette in the same bounds, so the question mark is drawn
				// over it.
				keyCharView.addView(qImage, imageParams);
			}
		}
	}
	
	private static final RectF COUNT_FRAME = new RectF(4, 264, 250, 328);
	private static final float NUMBER_IMAGE_HEIGHT = 60.0f;
	private static final float NUMBER_SIZE = 0.9f;
	
	private void showClearCount() {
		if (countView != null) {
			removeView(countView);
			countView = null;
		}

		int clearItem = database.clearCount(stage.getStageId());
		int allItem = database.itemCount(stage.getStageId());
		
		// When nothing is cleared, no count is shown at all, not even "0/n".
		if (clearItem != 0) {
			// show clear item count
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					(int)((COUNT_FRAME.right - COUNT_FRAME.left) * imageRatio + 0.5f),
					(int)((COUNT_FRAME.bottom - COUNT_FRAME.top) * imageRatio + 0.5f));
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.leftMargin = (int)(COUNT_FRAME.left * imageRatio + leftPadding + 0.5f);
			params.topMargin = (int)(COUNT_FRAME.top * imageRatio + topPadding + 0.5f);

			countView = new FrameLayout(activity);
			int index = 1; 
			addView(countView, index, params);
				
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			lp1.gravity = Gravity.CENTER;
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			countView.addView(ll, lp1);

			boolean zeroSkip = false;

			// k runs 1000, 100, 10, so (n % k) * 10 / k yields the hundreds, tens and ones digits;
			// leading zeros are skipped until the first non-zero digit, and the ones digit (k ==
			// 10) always shows. For 47: k=1000 gives 0 (skipped), k=100 gives 4, k=10 gives 7.
			// Only the last three digits appear, so 1234 shows as 234.
			for (int k = 1000, num = 0; k > 1; k /= 10)
			{
				num = (clearItem % k) * 10 / k;
				if (zeroSkip || num > 0 || k == 10) {
					ll.addView(imageViewByNumber(num));
					zeroSkip = true;
				}
			}
			// Digit value 10 selects the drawable named no10, which is drawn between the two
			// numbers.
			ll.addView(imageViewByNumber(10)); // slash

			zeroSkip = false;
			for (int k = 1000, num = 0; k > 1; k /= 10)
			{
				num = (allItem % k) * 10 / k;
				if (zeroSkip || num > 0 || k == 10) {
					ll.addView(imageViewByNumber(num));
					zeroSkip = true;
				}
			}
		}
	}

	private ImageView imageViewByNumber(int n) {
		// Builds names no00 to no10 and resolves them to drawable ids at runtime by name.
		String name = String.format("no%1$02d", n);
        Resources resources = activity.getResources();
        int id = resources.getIdentifier(name, "drawable", activity.getPackageName());
        Bitmap bm = BitmapFactory.decodeResource(resources, id); 
		ImageView nv = new ImageView(activity);
		nv.setImageBitmap(bm);
		// Scales each digit to 60 board units tall, times 0.9; at imageRatio 1.0 a 120 px tall, 80
		// px wide image gets ratio 0.45 and a 36 x 54 px view.
		float ratio = NUMBER_IMAGE_HEIGHT / bm.getHeight() * imageRatio * NUMBER_SIZE;

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				(int)(bm.getWidth() * ratio + 0.5f),
				(int)(bm.getHeight() * ratio + 0.5f)
				);
		lp2.gravity = Gravity.CENTER;
		// The weight is the image's own width.
		lp2.weight = bm.getWidth();
		nv.setLayoutParams(lp2);
		return nv;
	}

	private static final RectF COMPLETE_MARK_FRAME = new RectF(482, 18, 532, 68);
	private static final RectF CLEAR_MARK_FRAME = new RectF(418, 18, 468, 68);
	
	private void showGameState() {
		if (completeMarkView != null) {
			removeView(completeMarkView);
			completeMarkView = null;
		}

		completeMarkView = new ImageView(activity);
		// The complete mark uses star2 for a clear flag of 1 or more, star1 otherwise.
		if (stage.getClearFlag() >= 1) {
			completeMarkView.setImageResource(R.drawable.star2);
		} else {
			completeMarkView.setImageResource(R.drawable.star1);
		}
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				(int)((COMPLETE_MARK_FRAME.right - COMPLETE_MARK_FRAME.left) * imageRatio + 0.5f),
				(int)((COMPLETE_MARK_FRAME.bottom - COMPLETE_MARK_FRAME.top) * imageRatio + 0.5f));
		params1.gravity = Gravity.LEFT | Gravity.TOP;
		params1.leftMargin = (int)(COMPLETE_MARK_FRAME.left * imageRatio + leftPadding + 0.5f);
		params1.topMargin = (int)(COMPLETE_MARK_FRAME.top * imageRatio + topPadding + 0.5f);
		int index = 1; 
		addView(completeMarkView, index, params1);

		
		if (clearMarkView != null) {
			removeView(clearMarkView);
			clearMarkView = null;
		}

		clearMarkView = new ImageView(activity);
		// The clear mark uses star2 for any flag of 0 or more, so only a negative flag shows
		// star1.
		if (stage.getClearFlag() >= 0) {
			clearMarkView.setImageResource(R.drawable.star2);
		} else {
			clearMarkView.setImageResource(R.drawable.star1);
		}
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				(int)((CLEAR_MARK_FRAME.right - CLEAR_MARK_FRAME.left) * imageRatio + 0.5f),
				(int)((CLEAR_MARK_FRAME.bottom - CLEAR_MARK_FRAME.top) * imageRatio + 0.5f));
		params2.gravity = Gravity.LEFT | Gravity.TOP;
		params2.leftMargin = (int)(CLEAR_MARK_FRAME.left * imageRatio + leftPadding + 0.5f);
		params2.topMargin = (int)(CLEAR_MARK_FRAME.top * imageRatio + topPadding + 0.5f);
		// Inserted at index 1 after the complete mark, so it sits just beneath it in drawing
		// order.
		addView(clearMarkView, index, params2);
	}
	
	private static final RectF STAGE_THUMB_FRAME = new RectF(246, 107, 526, 317);

	private void showStageThumbnail() {
		if (stageThumbView != null) {
			removeView(stageThumbView);
			stageThumbView = null;
		}
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int)((STAGE_THUMB_FRAME.right - STAGE_THUMB_FRAME.left) * imageRatio + 0.5f),
				(int)((STAGE_THUMB_FRAME.bottom - STAGE_THUMB_FRAME.top) * imageRatio + 0.5f));
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.leftMargin = (int)(STAGE_THUMB_FRAME.left * imageRatio + leftPadding + 0.5f);
		params.topMargin = (int)(STAGE_THUMB_FRAME.top * imageRatio + topPadding + 0.5f);

		stageThumbView = new ImageView(activity);

		// Every "." in the file name becomes "_thumb.", e.g. "forest.png" becomes
		// "forest_thumb.png".
		String thumb = stage.getFileName().replace(".", "_thumb.");
		Bitmap bm = ImageFiles.bitmapByName(thumb, activity);
		stageThumbView.setImageBitmap(bm);
		// Inserted last at index 1, so the thumbnail sits directly above the background and under
		// all the other overlays.
		int index = 1; 
		addView(stageThumbView, index, params);
	}
}
