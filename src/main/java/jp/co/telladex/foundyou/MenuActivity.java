/*
 * Shows the zone-selection menu. It stacks a blue content frame, the EarthGL globe, a watermark
 * background, the SelectView, an option button and an optional banner, then starts their
 * animations. Lifecycle calls are passed on to the globe, AdFrame and BackgroundMusic. When a
 * child started with request code GAME_ACTIVITY returns, it switches back to the main theme and
 * refreshes the selection view.
 */
package jp.co.telladex.foundyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import jp.co.telladex.foundyou.common.ActionProhibition;
import jp.co.telladex.foundyou.common.AdFrame;
import jp.co.telladex.foundyou.common.BackGround;
import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.common.EarthGL;
import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.common.OptionButton;
import jp.co.telladex.foundyou.menu.SelectView;

import net.nend.android.NendAdView;

public class MenuActivity extends Activity {

	/**
	 * onActivityResult treats a return with this request code as coming back from the game.
	 */
	private static final int GAME_ACTIVITY = 1;
	private BackGround backGround;
	private EarthGL earth;
	private SelectView selectView;
	private FrameLayout rootLayout;
	private Handler handler;
	/**
	 * Stays true only until the first onResume with a live globe, so the watermark fade is
	 * scheduled just once.
	 */
	private boolean isStartUp = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.initialize(this);
		// タイトルバーを非表示
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		handler = new Handler();
		
		// rootレイアウト
		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Color.BLACK);
		this.setContentView(rootLayout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout.setBackgroundColor(Color.BLACK);
		
		// ゲームコンテンツ部分全体のレイアウト
		int contentsWidth = Globals.displayWidth;
		// The same calculation as the game screen, so both screens keep the bottom ad band free.
		int contentsHeight = Globals.displayHeight - (int) (Globals.adMobHeight * Globals.density + 0.5f);
		FrameLayout contentsFrame = new FrameLayout(this);
		LayoutParams contentsFrameParams =
				new LayoutParams(contentsWidth, contentsHeight);
		contentsFrameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		rootLayout.addView(contentsFrame, contentsFrameParams);
		contentsFrame.setBackgroundColor(Color.rgb(0x17, 0xa1, 0xff));
		
		// 地球
		earth = new EarthGL(this);
		contentsFrame.addView(earth);

		// 画面背景のすかし
		backGround = new BackGround(this, R.drawable.bg_pattern_touka, contentsWidth, contentsHeight);
		contentsFrame.addView(backGround);
		// The watermark starts opaque in the frame's blue, which hides the globe until onResume
		// clears it.
		backGround.setBackgroundColor(Color.rgb(0x17, 0xa1, 0xff));

		// ゾーン選択
		selectView = new SelectView(this);
		contentsFrame.addView(selectView);

		// オプションボタン
		OptionButton optionButton = new OptionButton(this);
		contentsFrame.addView(optionButton);
		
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
		
		// The animations start only after every view has been added to the frame.
		backGround.fireAnimation();
		earth.fireAnimation();
		selectView.fireAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (earth != null) {
			earth.onResume();
			if(isStartUp){
				// After 2000 ms the watermark turns transparent, which shows the globe behind it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						backGround.setBackgroundColor(Color.TRANSPARENT);
					}
				}, 2000);
			}
			isStartUp = false;
		}
		AdFrame.getInstance(this).onResume(this, rootLayout);
		BackgroundMusic.getInstance(this).onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (earth != null) {
			earth.onPause();
		}
		AdFrame.getInstance(this).onPause(this);
		BackgroundMusic.getInstance(this).onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		ActionProhibition.resetProhibit();
	}

	/**
	 * 子アクティビティからの復帰
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored, so any return with this request code switches the music and
		// refreshes the zones.
		if (requestCode == GAME_ACTIVITY) {
			BackgroundMusic.getInstance(this).playMainTheme();	// ゲーム再生によりBGMが変更されたので変更
			selectView.update();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean retVal;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// The back key is consumed and nothing happens, so the menu cannot be left with it.
			case KeyEvent.KEYCODE_BACK:
				// 端末のホームには帰れないように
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

	/**
	 * リソースの解放
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Views are detached first, and then each component is destroyed and its field cleared, so
		// a repeated call skips them.
		rootLayout.destroyDrawingCache();
		rootLayout.removeAllViews();
		if (earth != null){
			earth.destroy();
			earth = null;
		}
		if(backGround != null) {
			backGround.destroy();
			backGround = null;
		}
		if (selectView != null) {
			selectView.destroy();
			selectView = null;
		}
		// The watermark's fade may still be waiting; it would touch the views released above.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		System.gc();
	}
}
