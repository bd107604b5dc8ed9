/*
 * Shows the stages read from ItemDatabase as a vertical column of StageThumbnail rows inside a
 * scroll view, with transparent padding above and below so that any row can be scrolled to the
 * vertical centre. Touch events map the scroll offset to a row index, and a fling moves the
 * selection by a number of rows derived from its speed. When the finger lifts, a delayed runnable
 * snaps the scroll to the nearest row. changeCurrentIndex marks the selected thumbnail active,
 * plays a sound and scales it up while the previous one scales down. Tapping a thumbnail plays a
 * sound and starts GameActivity for a result, passing the stage as an extra; the database stays
 * open for the thumbnails until destroy closes it.
 */
package jp.co.telladex.foundyou.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telladex.foundyou.GameActivity;
import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.model.ItemDatabase;

/**
 * ステージ一覧を、スクロール表示するクラス
 */
public class StageGallery extends FrameLayout {
	// 選択中サムネイルの拡大率
	private static final float CURRENT_THUMB_SCALE = 1.2f;

	// アニメーション時間(msec)
	private static final long ANIMATION_DURATION = 200;

	// スクロール位置調整までの遅延(msec)
	private static final long SCROLL_ADJUST_DELAY = 250;

	// ゲーム画面のリクエストコード
	private static final int GAME_ACTIVITY = 1;
	
	// 基準横サイズ（pix）
    static final float ORIGINAL_WIDTH_PIX = 652f;

	/**
	 * Holds one entry per stage, in the same order as stages, so a row index addresses both lists.
	 */
	private List<StageThumbnail> thumbnails;
	private List<Item> stages;
	private ItemDatabase database;
	private GalleryScrollView scrollView;
	private Activity activity;
	/**
	 * The pixel width of the column; it is also the width of every row and of the padding views.
	 */
	private int colWidth;
	/**
	 * The pixel height of one row; a scroll offset of index * rowHeight shows that row centred.
	 */
	private int rowHeight;
	/**
	 * A value of -1 means no thumbnail has been selected yet.
	 */
	private int currentIndex;
	/**
	 * This is set inside createThumbnails and is the height of both the top and the bottom
	 * transparent spacer.
	 */
	private int paddingHeight;
	
	/**
	 * コンストラクタ
	 * 外部からは使用しない
	 * 
	 */
	private StageGallery(Context context) {
		super(context);
	}
	
	/**
	 * コンストラクタ
	 * 
	 */
	public StageGallery(Activity activity) {
		super(activity);
		
		this.activity = activity;
		thumbnails = new ArrayList<StageThumbnail>();
		database = new ItemDatabase(activity);
		stages = database.selectStages();
		
		float scaleRatio = Globals.displayWidth / ORIGINAL_WIDTH_PIX;
				
		// Galleryの表示サイズ（幅）セット
		colWidth = (int) (StageThumbnail.ITA_IMAGE_WIDTH * scaleRatio + 0.5f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				colWidth,
				FrameLayout.LayoutParams.FILL_PARENT);
		// 幅指定後、中央に表示
		params.gravity = Gravity.CENTER;
		setLayoutParams(params);
		
		// A 356-pixel reference row height is scaled the same way as the width; a ratio of 1.104
		// gives 393 pixels.
		rowHeight = (int) (356f * scaleRatio + 0.5f);
		LinearLayout thumbsView = new LinearLayout(activity);
		thumbsView.setOrientation(LinearLayout.VERTICAL);
		// This must run after colWidth and rowHeight are set, because it sizes every row and
		// spacer from them.
		createThumbnails(thumbsView);
		scrollView = new GalleryScrollView(activity, thumbsView);
		addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

		// 初期インデックスの設定
		currentIndex = -1;
		// Because currentIndex starts at -1, selecting row 0 counts as a change, so the first
		// thumbnail scales up with no previous thumbnail to shrink and no sound.
		setCurrentIndex(0);
	}
	
	/**
	 * 選択中のインデックスをセットします。
	 */
	public void setCurrentIndex(int index) {
		// The scroll is posted, so it runs after changeCurrentIndex below has already stored the
		// new index. For example, index 3 with a rowHeight of 393 scrolls to y = 1179.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// Row i begins at paddingHeight + i * rowHeight in the content, so scrolling by i
				// * rowHeight puts its top at paddingHeight and its centre at half the visible
				// height.
				scrollView.smoothScrollTo(0, currentIndex * rowHeight);
			}
		});
		changeCurrentIndex(index, false);
	}

	/**
	 * Viewの内容を最新の状態に更新します
	 */
	public void update() {
		for (StageThumbnail thumb : thumbnails) {
			thumb.update();
		}
	}
	
	/**
	 * リソースを破棄します
	 */
	public void destroy() {
		// データベースのクローズ
		database.close();
		// destroy closes the database first and then destroys the thumbnails that were given it,
		// so none of them should use it during destroy.
		database = null;
		
		// サムネイル群を破棄
		for (StageThumbnail thumb : thumbnails) {
			thumb.destroy();
		}
		// Each thumbnail is destroyed before the list is cleared, because the list is the only
		// place they are tracked.
		thumbnails.clear();
		thumbnails = null;
		
		// スクロールビューを破棄
		scrollView = null;
		
		// すべてのビューを削除
		removeAllViews();
		// アクティビティへの参照を削除
		activity = null;
	}
	
	/**
	 * 選択したステージへ遷移します
	 */
	private void gotoGameActivity(Item stage) {
		// 次画面（GameActivity）へのIntent作成
		Intent intent = new Intent();
		// The stage Item is put in the intent as an extra, so it must be Serializable or
		// Parcelable.
		intent.setClass(activity, GameActivity.class);
		// 選択したステージの情報を渡します
		intent.putExtra("stage", stage);
		// 起動
		activity.startActivityForResult(intent, GAME_ACTIVITY);
	}
	
	/**
	 * 一覧にするビューの生成
	 */
	private void createThumbnails(LinearLayout thumbsView) {
		// 選択アイコンが中央にくるようなパディングの設定
		// ①
		// +----------+
		// |  padding |
		// |          |
		// +----------+
		// +----------+
		// |  thumb   | <-- 選択アイコン
		// +----------+
		// +----------+
		// |          |
		// |  padding |
		// +----------+
		// ②
		// +----------+
		// |  padding |
		// |          |
		// +----------+
		// +----------+
		// | step1    |
		// +----------+
		// +----------+
		// | step2    | <-- 選択アイコン
		// +----------+
		// +----------+
		// | step3    |
		// +----------+
		// :
		// :
		// +----------+
		// | step10   |
		// +----------+
		// +----------+
		// |          |
		// |  padding |
		// +----------+
		
		// 上側
		//　幅は画面サイズ指定し、高さは①式の太さにしする（padding算出はpix単位）
		paddingHeight = (int) ((Globals.displayHeight - Globals.adMobHeight * Globals.density - rowHeight) / 2 + 0.5f);
		// paddingHeight is half of the visible height left after one row. For example, a visible
		// height of 1100 with a 393-pixel row gives (1100 − 393) / 2 + 0.5 = 354. These params are
		// reused for the bottom spacer, so both spacers match.
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(colWidth, paddingHeight);
		params.gravity = Gravity.CENTER;
		// フレーム用のビューを追加します。
		View frame1 = new View(activity);
		// 背景色を透明に指定します（ステージ背景がそのまま表示される）
		frame1.setBackgroundColor(Color.TRANSPARENT);
		// The top spacer must be the first child so that row i starts exactly paddingHeight + i *
		// rowHeight from the top.
		thumbsView.addView(frame1, params);
		
		// One params object serves every row frame, so all rows have the same height, which the
		// index arithmetic depends on.
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(colWidth, rowHeight);
		frameParams.gravity = Gravity.CENTER;
		
		// サムネイル模型の生成を開始
		// リスナーのインスタンス生成
		StageThumbnail.ThumbnailListener listener = new StageThumbnail.ThumbnailListener() {
			// A single listener is shared by all thumbnails, and each call receives the clicked
			// stage.
			@Override
			public void thumbnailClicked(Item stage) {
				// サムネイルをクリック時の音を鳴らします。
				MediaPlayer mediaPlayer =
						MediaPlayer.create(activity, R.raw.se04);
				// Freed once playback ends, as the selection sound is.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Each click creates its own player, so it is released when playback
						// finishes rather than being kept.
						mp.reset();
						mp.release();
					}
				});
				// 音量を設定
				mediaPlayer.setVolume(
						BackgroundMusic.getInstance(activity).getVolume(),
						BackgroundMusic.getInstance(activity).getVolume());
				// 音を鳴らす
				mediaPlayer.start();
				// ゲーム画面へ遷移
				gotoGameActivity(stage);
			}			
		};
		
		// サムネイルの生成
		for (Item stage : stages) {
			// Each thumbnail sits in a full-size row frame but is 1/1.2 of its size, for example
			// 393 / 1.2 → 328 pixels, so the 1.2 selection scale grows it back to fill the row.
			FrameLayout layout = new FrameLayout(activity);
			thumbsView.addView(layout, frameParams);
			
			// 表示サムネイル生成
			FrameLayout.LayoutParams thumbParams =
					new FrameLayout.LayoutParams(
							(int) (colWidth / CURRENT_THUMB_SCALE + 0.5f),
							(int) (rowHeight / CURRENT_THUMB_SCALE + 0.5f));
			thumbParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			// The shared database is handed to each thumbnail, which is why destroy closes it only
			// once.
			StageThumbnail thumbnail = new StageThumbnail(stage, database, activity, thumbParams, listener);
			
			layout.addView(thumbnail);
			// Thumbnails are appended in stage order, which keeps thumbnails and stages aligned by
			// index.
			thumbnails.add(thumbnail);
		}
		
		// 下側
		//　幅は画面サイズ指定し、高さは①式の太さにしする（padding算出はpix単位）
		View frame2 = new View(activity);
		// 背景色を透明に指定します（ステージ背景がそのまま表示される）
		frame2.setBackgroundColor(Color.TRANSPARENT);
		// The bottom spacer reuses the top spacer's params so that the last row can also scroll to
		// the centre.
		thumbsView.addView(frame2, params);
	}
	
	/**
	 * 選択中のインデックスを変更します。
	 */
	private void changeCurrentIndex(int index, boolean isSound) {
		// Only the thumbnail at index is set active, and an index out of range leaves every
		// thumbnail inactive.
		for (int i = 0; i < thumbnails.size(); ++i) {
			thumbnails.get(i).setActive(i == index);
		}
		
		// The touch listener calls this on every event, so this check makes repeated calls for the
		// same row play no sound and start no animation.
		if (index != currentIndex) {
			if ((index >= 0) && (index < thumbnails.size())) {
				if (isSound == true) {
					// サウンドのセット
					MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.se06);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.reset();
							mp.release();
						}
					});
					// 音量を設定
					mediaPlayer.setVolume(
							BackgroundMusic.getInstance(activity).getVolume(),
							BackgroundMusic.getInstance(activity).getVolume());
					// 音を鳴らす
					mediaPlayer.start();
				}
				
				StageThumbnail previousThumbnail = null;
				// There is no previous thumbnail to shrink on the first selection, because
				// currentIndex is still -1.
				if ((currentIndex >= 0) && (currentIndex < thumbnails.size())) {
					previousThumbnail = thumbnails.get(currentIndex);
				}
				StageThumbnail currentThumbnail = thumbnails.get(index);
						
				currentIndex = index;
				// This shrinks the thumbnail from 1.2 back to 1.0 around its own centre, the
				// reverse of currentAnimation below.
				Animation previousAnimation = new ScaleAnimation(
						CURRENT_THUMB_SCALE, 1.0f, CURRENT_THUMB_SCALE, 1.0f, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				previousAnimation.setInterpolator(new LinearInterpolator());
				previousAnimation.setDuration(ANIMATION_DURATION);
				// fillAfter keeps the final scale after the 200 ms run; without it the thumbnail
				// would snap back to its laid-out size.
				previousAnimation.setFillAfter(true);
				
				Animation currentAnimation = new ScaleAnimation(
						1.0f, CURRENT_THUMB_SCALE, 1.0f, CURRENT_THUMB_SCALE, Animation.RELATIVE_TO_SELF,
						0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				currentAnimation.setInterpolator(new LinearInterpolator());
				currentAnimation.setDuration(ANIMATION_DURATION);
				currentAnimation.setFillAfter(true);
				
				if (previousThumbnail != null) {
					previousThumbnail.startAnimation(previousAnimation);
				}
				currentThumbnail.startAnimation(currentAnimation);
			}
		}
	}

	/**
	 * サムネイルがスクロール可能なScrollViewクラス
	 */
	private class GalleryScrollView extends ScrollView {
		// フリックと判定する最小移動距離
		private static final int SWIPE_MIN_DISTANCE = 5;
		// フリックと判定する最小速度
		private static final int SWIPE_THRESHOLD_VELOCITY = 10;
		// 選択中のステージ番号
		private int stageIndex;
		// フリック速度からステージ移動段数への変換割合
		private final static float ratio = 0.2f;
		
		// 入力情報
		private GestureDetector mGestureDetector;
		
		/**
		 * コンストラクタ
		 */
		public GalleryScrollView(Context context, ViewGroup thumbsView)
		{
			super(context);
			
			// スクロールパーの設定
			setVerticalScrollBarEnabled(false);
			setVerticalFadingEdgeEnabled(false);
			
			// サムネイルの追加
			addView(thumbsView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			
			//　タッチ入力の受付開始
			mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float vY) {
					boolean isFlicked = false;
					if (e1 != null)
					{
						// フリックの距離を計算する
						float velocityY = Math.abs(vY);
						// The fling speed is turned into a row count. For example, 4000 px/s × 0.2
						// / 393 ≈ 2.04, which rounds to 2 rows.
						int d = Math.round((velocityY * ratio) / rowHeight);
						// フリックした速度でステージを選択する
						if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && velocityY > SWIPE_THRESHOLD_VELOCITY){
							stageIndex += d;
							// The result is clamped to the last stage.
							stageIndex = ( stageIndex >= stages.size() ? stages.size() - 1 : stageIndex);
							isFlicked = true;
						} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && velocityY > SWIPE_THRESHOLD_VELOCITY) {
							// This clamps at row 0 instead of going negative.
							stageIndex = stageIndex < d ? 0 : stageIndex - d ;
							isFlicked = true;
						}
						// The consumed fling does not scroll the view, so the flicked row is scrolled
						// to here, where the snap after ACTION_UP then finds it.
						if (isFlicked) {
							smoothScrollTo(0, stageIndex * rowHeight);
						}
					}
					// Returning true makes the touch listener report the event as consumed, so the
					// ScrollView does not fling on its own.
					return isFlicked;
				}
			});
			
			
			// This runs before the ScrollView's own touch handling, which is skipped for any event
			// where it returns true.
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean isWait = false;
					int action = event.getAction();
					// スクロールした差分より、ステージ番号を取得する
					stageIndex = (int)((float) getScrollY() / rowHeight + 0.5f);
					stageIndex = (stageIndex >= stages.size() ? stages.size() - 1 : stageIndex);
					// With an empty stage list the clamp above yields -1, and this resets it to 0,
					// which changeCurrentIndex then treats as out of range.
					stageIndex = (stageIndex < 0 ? 0 : stageIndex);
					
					// タッチによるイベントの受付
					isWait =  mGestureDetector.onTouchEvent(event);
					// 選択中のサムネイルを変更する
					changeCurrentIndex(stageIndex, true);
					
					if((action == MotionEvent.ACTION_UP)||(action == MotionEvent.ACTION_CANCEL)){
					// The snap is delayed 250 ms so that any scroll still in progress settles
					// before the nearest row is computed again.
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							int setIndex = (int)((float) scrollView.getScrollY() / rowHeight + 0.5f);
							// スクロールバーの位置を調整する。
							setIndex = (setIndex >= stages.size() ? stages.size() - 1 : setIndex);
							setIndex = (setIndex < 0 ? 0 : setIndex);
							// This aligns the scroll exactly on the chosen row, so that row ends
							// up centred.
							smoothScrollTo(0, setIndex * rowHeight);
							// 選択中のサムネイルを変更する
							changeCurrentIndex(setIndex, true);
						}
					}, SCROLL_ADJUST_DELAY);
					}
					// When this is true (a handled fling), the ScrollView's own scrolling for that
					// event is skipped.
					return isWait;
				}
			});
		}
	}
}
