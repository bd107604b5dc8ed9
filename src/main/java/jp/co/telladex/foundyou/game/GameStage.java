/*
 * Shows a stage picture scaled to fit gameFrame and lays the characters over it at the same scale.
 * Touches are hit-tested against the character views. setCharacters fills two index-aligned lists,
 * characters and characterViews; setActiveCharacters supplies which of them count. A hit on an
 * active one shows a check over gameFrame and tells the listener. destroy empties the lists, so a
 * later touch finds nothing.
 */
package jp.co.telladex.foundyou.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.util.ImageFiles;

/**
 * ステージの画像とキャラクターを表示し, 探しているキャラクターのタップを受け付ける.<br>
 * 画像はgameFrameに収まるよう, 縦横比を保って拡大縮小する.<br>
 */
@SuppressLint("ViewConstructor")
public class GameStage extends FrameLayout {

	public interface StageListener {
		void characterFound(Item chara);
	}

	private Activity activity;
	private FrameLayout gameFrame;
	private Handler handler;
	private StageListener listener;
	private ImageView stageView;
	/**
	 * The one scale for the stage and all characters: the smaller of frame width / bitmap width
	 * and frame height / bitmap height. For example, a 1080x1500 frame and an 800x600 bitmap give
	 * min(1.35, 2.5) = 1.35. The frame's layout params must hold pixel sizes.
	 */
	private float imageRatio;
	// 重なり順(下から上)のキャラクターと, その画像
	private List<Item> characters;
	private List<ImageView> characterViews;
	private List<Item> activeCharacters;

	public GameStage(Activity activity, Item stage, FrameLayout gameFrame, Handler handler,
			StageListener listener) {
		super(activity);
		this.activity = activity;
		this.gameFrame = gameFrame;
		this.handler = handler;
		this.listener = listener;
		characters = new ArrayList<Item>();
		characterViews = new ArrayList<ImageView>();
		activeCharacters = new ArrayList<Item>();

		Bitmap bm = ImageFiles.bitmapByName(stage.getFileName(), activity);
		ViewGroup.LayoutParams frameParams = gameFrame.getLayoutParams();
		imageRatio = Math.min((float) frameParams.width / bm.getWidth(),
				(float) frameParams.height / bm.getHeight());
		// Adding 0.5 before the int cast rounds to the nearest pixel, so 800*1.35 gives 1080.
		LayoutParams params = new LayoutParams((int) (bm.getWidth() * imageRatio + 0.5f),
				(int) (bm.getHeight() * imageRatio + 0.5f));
		params.gravity = Gravity.CENTER;
		setLayoutParams(params);

		stageView = new ImageView(activity);
		stageView.setImageBitmap(bm);
		stageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(stageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * ステージの全キャラクターを, リストの順に重ねて配置する.
	 */
	public void setCharacters(List<Item> characters) {
		for (ImageView view : characterViews) {
			removeView(view);
		}
		// A copy, so later changes to the caller's list don't misalign characters and
		// characterViews.
		this.characters = new ArrayList<Item>(characters);
		characterViews.clear();
		for (Item chara : characters) {
			Bitmap bm = ImageFiles.bitmapByName(chara.getFileName(), activity);
			ImageView view = new ImageView(activity);
			view.setImageBitmap(bm);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams params = new LayoutParams((int) (bm.getWidth() * imageRatio + 0.5f),
					(int) (bm.getHeight() * imageRatio + 0.5f));
			params.gravity = Gravity.TOP | Gravity.LEFT;
			// Item x and y are bitmap pixels from the stage's top-left; for example, x 100 at
			// ratio 1.35 gives a margin of 135.
			params.leftMargin = (int) (chara.getX() * imageRatio + 0.5f);
			params.topMargin = (int) (chara.getY() * imageRatio + 0.5f);
			addView(view, params);
			characterViews.add(view);
		}
	}

	/**
	 * 今回探すキャラクター. 呼び出し元のリストをそのまま参照する.
	 */
	public void setActiveCharacters(List<Item> activeCharacters) {
		// Items match by id through Item.equals, so another instance of the same row also counts.
		this.activeCharacters = activeCharacters;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			// Every event is consumed, but only ACTION_DOWN is tested.
			return true;
		}
		// 上に重なっているキャラクターから調べる
		for (int i = characters.size() - 1; i >= 0; i--) {
			ImageView view = characterViews.get(i);
			Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			Item chara = characters.get(i);
			// A hit on an inactive character doesn't stop the loop, so the tap reaches active
			// characters beneath it.
			if (bounds.contains((int) event.getX(), (int) event.getY())
					&& activeCharacters.contains(chara)) {
				// getLeft and getTop are this view's position in its parent, so the rect moves
				// from this view's coordinates into the parent's.
				bounds.offset(getLeft(), getTop());
				showCheck(bounds);
				listener.characterFound(chara);
				break;
			}
		}
		return true;
	}

	private void showCheck(Rect bounds) {
		// A local copy keeps the frame for the removal even after destroy sets gameFrame to null.
		final FrameLayout frame = gameFrame;
		CheckAnimation check = new CheckAnimation(activity, frame, bounds,
				new CheckAnimation.CheckAnimationListener() {
			@Override
			public void animationCompleted(final CheckAnimation animation) {
				// The removal runs through handler rather than on whichever thread reports
				// completion.
				handler.post(new Runnable() {
					@Override
					public void run() {
						frame.removeView(animation);
					}
				});
			}
		});
		check.fireAnimation();
	}

	public void destroy() {
		stageView.setImageBitmap(null);
		for (ImageView view : characterViews) {
			view.setImageBitmap(null);
		}
		characterViews.clear();
		characters.clear();
		removeAllViews();
		// characters is already empty, so onTouchEvent never reaches this null list.
		activeCharacters = null;
		listener = null;
		gameFrame = null;
		activity = null;
	}
}
