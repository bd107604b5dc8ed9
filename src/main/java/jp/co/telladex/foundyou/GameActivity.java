/*
 * Runs one stage of a find-the-character game. It takes the chosen stage Item from the launching
 * intent, builds the screen, loads the stage's items from ItemDatabase and hands the active ones
 * to CharactersBox and GameStage. GameStage reports each find through characterFound, which
 * updates flags in the database. When no active character is left, a clear animation and a clear
 * sound run side by side, and onGameCleared finishes with RESULT_OK only after both have reported
 * completion. If the activity comes back to the foreground after a clear has begun, onResume
 * finishes at once instead of waiting.
 */
package jp.co.telladex.foundyou;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import java.util.Collections;
import java.util.List;

import jp.co.telladex.foundyou.common.ActionProhibition;
import jp.co.telladex.foundyou.common.AdFrame;
import jp.co.telladex.foundyou.common.BackButton;
import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.game.CharactersBox;
import jp.co.telladex.foundyou.game.ClearView;
import jp.co.telladex.foundyou.game.ClearView.OnCompleteListener;
import jp.co.telladex.foundyou.game.GameStage;
import jp.co.telladex.foundyou.game.GameStage.StageListener;
import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.model.ItemDatabase;

import net.nend.android.NendAdView;

public class GameActivity extends Activity implements StageListener{

	/**
	 * setupStage resets the stage's items when the number of currently cleared items reaches this
	 * value.
	 */
	private static final int GAME_CLEAR_COUNT = 6;

	// ゲームクリア後、アクティビティ終了までの待ち時間
	private static final long FINISH_WAIT_TIME = 500;

	/**
	 * 選択されたゾーン
	 */
	private Item stage;
	/**
	 * Opened in onCreate and closed in releaseResources; every database read and write in this
	 * class goes through it.
	 */
	private ItemDatabase mDBAdapter;
	private CharactersBox charactersBox;
	private GameStage gameStage;
	private FrameLayout gameFrame;
	private ClearView clearView;
	private MediaPlayer clearSound;
	/**
	 * Loaded in setupStage. It grows only for items whose clear flag was below 1, so finding an
	 * already-cleared item again does not count twice.
	 */
	private int clearCount;
	private int totalCount;
	/**
	 * A synchronized wrapper built in setupStage. The clear sequence starts when characterFound
	 * empties it.
	 */
	private List<Item> activeCharacters;
	/**
	 * These two flags are set by the animation and sound callbacks; onGameCleared acts only when
	 * both are true.
	 */
	private boolean clearAnimationCompleted;
	private boolean clearSoundCompleted;
	/**
	 * Set when the clear sequence starts, so that onResume can finish the activity without waiting
	 * for the callbacks.
	 */
	private boolean isFinishingOnGameClear;
	private FrameLayout rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.initialize(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Handler handler = new Handler();

		isFinishingOnGameClear = false;
		stage = (Item) getIntent().getSerializableExtra("stage");
		// Without a stage nothing is built, and the activity ends with RESULT_CANCELED.
		if(stage == null){
			setResult(RESULT_CANCELED);
			finish();
		} else {
			rootLayout = new FrameLayout(this);
			rootLayout.setBackgroundColor(Color.BLACK);
			this.setContentView(rootLayout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			mDBAdapter = new ItemDatabase(this);
			
			// ゲームコンテンツ部分全体のレイアウト
			int contentsWidth = Globals.displayWidth;
			// The ad height is scaled by density and rounded to the nearest pixel by adding 0.5
			// before truncating. For example, 50 × 1.5 + 0.5 = 75.5 becomes 75 px.
			int contentsHeight = Globals.displayHeight - (int) (Globals.adMobHeight * Globals.density + 0.5f);

			FrameLayout contentsFrame = new FrameLayout(this);
			LayoutParams contentsFrameParams =
					new LayoutParams(contentsWidth, contentsHeight);
			contentsFrameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			rootLayout.addView(contentsFrame, contentsFrameParams);

			// キャラクター部分
			charactersBox = new CharactersBox(this);
			contentsFrame.addView(charactersBox);
			charactersBox.fireAnimation();

			// 問題部分
			gameFrame = new FrameLayout(this);
			// The game area gets the full width, and its height is what is left after the
			// character box's layout height and the same scaled ad band are taken away.
			LayoutParams gameFrameParams = new LayoutParams(Globals.displayWidth, 
					Globals.displayHeight - charactersBox.getLayoutParams().height -
					(int)(Globals.adMobHeight * Globals.density + 0.5f));
			gameFrameParams.gravity = Gravity.TOP | Gravity.LEFT;
			gameFrame.setLayoutParams(gameFrameParams);
			contentsFrame.addView(gameFrame);
			// Passes this activity as the StageListener, so finds come back through
			// characterFound.
			gameStage = new GameStage(this, stage, gameFrame, handler, this);
			gameFrame.addView(gameStage);

			// 戻るボタン
			BackButton backButton = new BackButton(this);
			contentsFrame.addView(backButton);
			
			// nend広告を出す
			if (Globals.isNendActive) {
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				NendAdView nendAdView = new NendAdView(
						getApplicationContext(),
						0,
						"YOUR_NEND_API_KEY");
				rootLayout.addView(nendAdView, params);
				nendAdView.loadAd();
			}

			// Must run after gameStage and charactersBox exist, because it hands the character
			// lists to both.
			setupStage();
			
			// BGMを再生
			BackgroundMusic.getInstance(this).playGameBgm();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdFrame.getInstance(this).onResume(this, rootLayout);
		// A clear was already in progress when the activity left the foreground. This path
		// releases any remaining sound, marks both steps done and finishes, and it does not resume
		// the game music.
		if(isFinishingOnGameClear){
			if(clearSound != null){
				clearSound.reset();
				clearSound.release();
				clearSound = null;
				clearSoundCompleted = true;
			}
			clearAnimationCompleted = true;
			setResult(RESULT_OK);
			finish();
		} else {
			BackgroundMusic.getInstance(this).onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdFrame.getInstance(this).onPause(this);
		BackgroundMusic.getInstance(this).onPause();
		// The clear sound is released here only when the activity is finishing; otherwise the
		// completion listener or releaseResources handles it.
		if(isFinishing() && clearSound != null){
			clearSound.reset();
			clearSound.release();
			clearSound = null;
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		// releaseResources runs again from onDestroy, but the null checks make the second pass do
		// nothing but request garbage collection.
		if(isFinishing()){
			releaseResources();
		}
		ActionProhibition.resetProhibit();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean retVal;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While actions are prohibited, the back key is still consumed but ignored.
				if(!ActionProhibition.isProhibit(this)){
					// BGMを止めてから終了
					BackgroundMusic.getInstance(this).setShouldContinue(false);
					finish();
				}
				retVal = true;
				break;
			default:
				retVal = super.onKeyDown(keyCode, event);
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		releaseResources();
		if(rootLayout != null){
			rootLayout.removeAllViews();
		}
	}

	/**
	 * 使用しているリソースを解放する
	 */
	private void releaseResources(){
		if(charactersBox != null){
			charactersBox.destroy();
			charactersBox = null;
		}
		if(gameStage != null){
			gameStage.destroy();
			gameStage = null;
		}
		if(clearView != null){
			clearView.destroy();
			clearView = null;
		}
		if(clearSound != null){
			clearSound.reset();
			clearSound.release();
			clearSound = null;
		}
		if(stage != null){
			stage = null;
		}
		if(mDBAdapter != null){
			mDBAdapter.close();
			mDBAdapter = null;
		}
		System.gc();
	}

	/**
	 * ゲームクリアアニメーションと音声終了時に呼び出す
	 * 両方とも終了していたら、強制的にアクティビティを終了（遷移）する
	 */
	private synchronized void onGameCleared(){
		if(!isFinishing() && clearAnimationCompleted && clearSoundCompleted){
			// 一定時間スリープさせてから終了
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						// Waits FINISH_WAIT_TIME, 500 ms, on a separate thread, so the calling
						// callback is not blocked.
						Thread.sleep(FINISH_WAIT_TIME);
					} catch (InterruptedException e) {
					}
					// This check runs again because onResume or the back key may already have
					// finished the activity during the wait.
					if(!isFinishing()){
						setResult(RESULT_OK);
						finish();
					}
				}
			})).start();
		}
	}

	@Override
	public void characterFound(Item chara) {
		charactersBox.removeCharacter(chara);
		activeCharacters.remove(chara);
		// For example, with totalCount 10 and clearCount 9, a first-time find makes clearCount 10,
		// and the stage is then saved as cleared.
		if (chara.getClearFlag() < 1){
			clearCount++;
		}
		chara.setClearFlag(1);
		chara.setCurrentFlag(1);
		mDBAdapter.updateItem(chara);
		if(clearCount == totalCount) {
			stage.setClearFlag(1);
			mDBAdapter.updateItem(stage);
		}

		if(activeCharacters.isEmpty()){
			clearSoundCompleted = false;
			clearAnimationCompleted = false;
			boolean isPerfect;
			BackgroundMusic.getInstance(this).stop();

			// All items cleared plays se05 and keeps the stage flag at 1. Otherwise, for example 7
			// of 10, it plays se03 and saves the stage flag as 0.
			if(clearCount == totalCount) {
				stage.setClearFlag(1);
				clearSound = MediaPlayer.create(this, R.raw.se05);
				isPerfect = true;
			} else {
				stage.setClearFlag(0);
				clearSound = MediaPlayer.create(this, R.raw.se03);
				isPerfect = false;
			}

			mDBAdapter.updateItem(stage);
			// Set before the animation and sound start, so that a pause during them leads onResume
			// to finish the activity.
			isFinishingOnGameClear = true;
			clearView = new ClearView(this, gameFrame, isPerfect, new OnCompleteListener() {
				@Override
				public void onComplete(ClearView cv) {
					clearAnimationCompleted = true;
					onGameCleared();
				}
			});
			clearView.start();

			// ゲームクリア音再生
			clearSound.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					clearSound.reset();
					clearSound.release();
					clearSound = null;
					clearSoundCompleted = true;
					onGameCleared();
				}
			});
			// The clear sound plays at the same volume as the background music.
			clearSound.setVolume(BackgroundMusic.getInstance(this).getVolume(),
					BackgroundMusic.getInstance(this).getVolume());
			clearSound.start();
		}
	}

	/**
	 * ステージのセットアップ
	 */
	private void setupStage() {

		int currentClearCount = mDBAdapter.currentClearCount(stage.getStageId());
		totalCount = mDBAdapter.itemCount(stage.getStageId());
		clearCount = mDBAdapter.clearCount(stage.getStageId());

		// 条件に応じてアイテムをリセット
		if(stage.getClearFlag() < 0 && currentClearCount == 0){
			mDBAdapter.resetItems(stage.getStageId(), true);
		} else if (currentClearCount == GAME_CLEAR_COUNT || currentClearCount == totalCount) {
			mDBAdapter.resetItems(stage.getStageId(), false);
		}

		// ステージの全キャラクターを設定
		List<Item> allCharList = mDBAdapter.selectStageItems(stage.getStageId());
		gameStage.setCharacters(allCharList);

		// キャラクター選択
		activeCharacters = Collections.synchronizedList(mDBAdapter.selectCurrentItems(stage.getStageId()));
		charactersBox.setCharacters(activeCharacters);
		gameStage.setActiveCharacters(activeCharacters);
	}
}
