/*
 * Shows a logo with a start jingle, then a title screen over an animated earth, and from its start
 * button runs a loading overlay that opens MenuActivity. onCreate stacks two frames, rootLayout
 * for the title and logoFrame above it, then starts a background thread that reads the item list
 * into the database while the jingle plays. The logo fades only once both the jingle and the load
 * have ended; whichever ends last calls hideLogo, which also starts the main theme and may add an
 * ad banner. The static isStartUp flag makes a later launch in the same process finish at once,
 * and onDestroy resets it.
 */
package jp.co.telladex.foundyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import java.io.IOException;

import jp.co.telladex.foundyou.common.ActionProhibition;
import jp.co.telladex.foundyou.common.AdFrame;
import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.common.EarthGL;
import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.loading.Loading;
import jp.co.telladex.foundyou.model.ItemDatabase;
import jp.co.telladex.foundyou.model.ListDownloader;
import jp.co.telladex.foundyou.title.StartButton;
import jp.co.telladex.foundyou.title.Title;
import jp.co.telladex.foundyou.util.UserAgent;

import net.nend.android.NendAdView;

/**
 * 起動時に表示を行うActivity.
 * ロゴの表示と、タイトル画面の表示に使用する.
 */
public class StartupActivity extends Activity {

	// アニメーションの時間
	private static final long ANIMATION_DURATION = 600L;
    
    private static final int LOGO_RESOURCE = R.drawable.idac_logo;

	/**
	 * 起動中のフラグ.
	 * static変数のため、プロセス内で共有される.
	 */
    private static boolean isStartUp = true;
    
	/**
	 * Lower layer holding the earth, the title, the loading overlay and the ads; the logo frame
	 * lies over it.
	 */
	private FrameLayout rootLayout;

	// 起動時のロゴの表示などを持つFrameLayout
	private FrameLayout logoFrame;

	// 起動時のジングル
	private MediaPlayer startupSound;

	private NendAdView nendAdView;

	private Title title;

	private EarthGL earth;

	// 既に起動済みのためStartupActivityをfinishさせたかのフラグ
	private boolean isAlreadyStart = false;

	/**
	 * Created on the UI thread in onCreate, so anything posted to it from the loading thread or a
	 * media callback runs on the UI thread.
	 */
	private Handler mHandler;

	/**
	 * Set by the jingle's completion, or by onStop when it cuts the jingle short; the loading
	 * thread reads it to decide whether it must fade the logo.
	 */
	private volatile boolean jinglePlayFinished;

	/**
	 * Set once the item list has been read; onResume also checks it before clearing the logo and
	 * resuming the music.
	 */
	private volatile boolean loadFinished;

	/**
	 * Becomes null once the item list load has ended.
	 */
	private Thread loadingThread;

	/**
	 * Created only when the start button is pressed; null before that.
	 */
	private Loading loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With isStartUp false this is a later launch, so it finishes at once; isAlreadyStart then
        // makes onResume, onPause and onStop skip their work and keeps onDestroy from resetting
        // isStartUp.
        if(!isStartUp) {
        	isAlreadyStart = true;
        	finish();
        } else {
        	isAlreadyStart = false;
        	Globals.initialize(this);
            // Records this activity's class, so a second isProhibit call from StartupActivity
            // returns true until the loading thread or onStop resets it.
            ActionProhibition.isProhibit(this);
            // Pauses any music left playing so the jingle plays alone.
            BackgroundMusic.getInstance(this).stop();
            UserAgent.initialize(this);
            // Window features must be requested before setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // A FrameLayout draws its children in the order they were added, so logoFrame, added
            // second, covers rootLayout.
            FrameLayout root = new FrameLayout(this);
        	setContentView(root, new ViewGroup.LayoutParams(
        			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            rootLayout = new FrameLayout(this);
            rootLayout.setBackgroundColor(Color.BLACK);
            root.addView(rootLayout, new ViewGroup.LayoutParams(
            		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            logoFrame = new FrameLayout(this);
            root.addView(logoFrame, new ViewGroup.LayoutParams(
            		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mHandler = new Handler();

            // Both flags start false; whichever of the jingle end and the load end comes second
            // sees the other flag set and fades the logo.
            jinglePlayFinished = false;
            loadFinished = false;

            // If the load finishes before the jingle, it only sets loadFinished, because
            // jinglePlayFinished is still false.
            initStartup();
            playStartupSound();
            showLogo();
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if(!isAlreadyStart) {
	    	if(earth != null) {
	    		earth.onResume();
	    	}
	    	// Attaches the shared ad frame to this activity's rootLayout and requests an ad.
	    	AdFrame.getInstance(this).onResume(this, rootLayout);
	    	// isStartUp is still true on the first resume after onCreate, so this branch runs only
	    	// on later resumes, such as a return from MenuActivity.
	    	if(!isStartUp) {
		    	// Once the load is done, the logo is dropped here without a fade in case it was
		    	// still showing when the activity left.
		    	if(logoFrame != null && loadFinished) {
		    		logoFrame.removeAllViews();
		    	}
		    	BackgroundMusic bgm = BackgroundMusic.getInstance(this);
		    	// Music restarts only after loading. A paused main theme resumes where it stopped,
		    	// while any other current track is replaced by the main theme from its start.
		    	if(loadFinished && !bgm.isPlaying()) {
		    		if(bgm.isMainthemeCurrent()) {
		    			bgm.onResume();
		    		} else {
		    			bgm.playMainTheme();
		    		}
		    	}
		    	title.fireAnimation();
	    	}
	    	// Marks startup as done, so later resumes take the branch above and a fresh launch
	    	// finishes in onCreate.
	    	isStartUp = false;
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	if(!isAlreadyStart) {
	    	if(earth != null) {
	    		earth.onPause();
	    	}
    		// Stops ad loading only if this activity was the last one to resume the frame.
    		AdFrame.getInstance(this).onPause(this);
    		// Pauses the music unless setShouldContinue(true) was called, as it is just before
    		// MenuActivity starts.
    		BackgroundMusic.getInstance(this).onPause();
    		title.stopAnimation();
    	}
    }

	@Override
	protected void onStop() {
		super.onStop();
		if(!isAlreadyStart) {
			// Releasing the player mid-jingle means its completion listener never fires, so the
			// flag is set here and a load that ends afterwards still fades the logo.
			if(startupSound != null && startupSound.isPlaying()) {
				startupSound.reset();
				startupSound.release();
				startupSound = null;
				jinglePlayFinished = true;
			}
			// Clears the block set in onCreate, so the next isProhibit call from any caller
			// returns false.
			ActionProhibition.resetProhibit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Waits for the loading thread so it does not touch title or earth after they are
		// destroyed below.
		// Read once: the thread nulls the field as it ends.
		Thread thread = loadingThread;
		if(thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			loadingThread = null;
		}
		if(loading != null) {
			loading.destroy();
			loading = null;
		}
		if(title != null) {
			title.destroy();
			title = null;
		}
		if(earth != null) {
			earth.destroy();
			earth = null;
		}
		if(logoFrame != null) {
			logoFrame.removeAllViews();
			logoFrame = null;
		}
		if(rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		if(startupSound != null) {
			startupSound.reset();
			startupSound.release();
			startupSound = null;
		}
		mHandler = null;
		// Only the activity that ran the startup resets the flag, so the next launch shows the
		// logo again; an instance that finished at once leaves it alone.
		if(!isAlreadyStart) {
			isStartUp = true;
		}
		System.gc();
	}

	/**
	 * Puts the earth and the title on rootLayout and starts the thread that reads the item list
	 * from file.
	 */
	private void initStartup() {
		// Stays true until the first onResume.
		isStartUp = true;
		earth = new EarthGL(this);
		rootLayout.addView(earth);
		title = new Title(this, new StartButton.StartButtonListener() {
			public void onClick() {
				// The list and the pictures are downloaded over the title before the menu opens.
				loading = new Loading(StartupActivity.this, new Loading.LoadingListener() {
					// Stops both animations before MenuActivity starts; setShouldContinue(true)
					// keeps the music playing through this activity's onPause.
					public void loadCompleted() {
						earth.stopAnimation();
						title.stopAnimation();
						Intent intent = new Intent();
						intent.setClass(StartupActivity.this, MenuActivity.class);
						BackgroundMusic.getInstance(StartupActivity.this).setShouldContinue(true);
						startActivity(intent);
					}

					public void loadFailed() {
						// The overlay stays; its Retry dialog starts the download again.
					}
				});
				// Added after the title, so the overlay draws over it.
				rootLayout.addView(loading);
				loading.fireAnimation();
			}
		});
		rootLayout.addView(title);
		// Runs off the UI thread; loadFinished and jinglePlayFinished are volatile fields shared
		// with the UI thread, so at least one side sees both set, and hideLogo posts to mHandler
		// for UI work.
		loadingThread = new Thread(new Runnable() {
			public void run() {
				// アニメーションを開始する
				title.fireAnimation();
				earth.fireAnimation();
				// The database is opened and closed on this thread. A failed read is only logged,
				// and loadFinished is still set so the logo can fade.
				ItemDatabase db = new ItemDatabase(StartupActivity.this);
				try {
					ListDownloader.readFromFile(StartupActivity.this, db);
				} catch (IOException e) {
					Log.wtf("StartupActivity", e);
				}
				db.close();
				loadFinished = true;
				// Cleared so onDestroy has nothing left to wait for once the work is done.
				loadingThread = null;
				// A finishing activity gets no fade. Otherwise the logo fades now if the jingle
				// has already ended; if not, the jingle's completion fades it.
				if(!isFinishing()) {
					if(jinglePlayFinished) {
						hideLogo();
					}
					ActionProhibition.resetProhibit();
				}
			}
		});
		loadingThread.start();
	}

	/**
	 * Adds a full-screen logo on white to logoFrame; the empty click listener makes the logo take
	 * every tap, so nothing underneath reacts while it shows.
	 */
	private void showLogo() {
		LayoutParams lParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView logo = new ImageView(this);
		logo.setBackgroundColor(Color.WHITE);
		logo.setImageResource(LOGO_RESOURCE);
		logo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {}
		});
		logoFrame.addView(logo, lParams);
	}

	/**
	 * Can be called from the loading thread or the jingle callback, so all view work is posted to
	 * mHandler.
	 */
	private void hideLogo() {
		mHandler.post(new Runnable() {
			public void run() {
				// Fades from opaque to clear over ANIMATION_DURATION, 600 ms.
				Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
				hideAnimation.setDuration(ANIMATION_DURATION);
				hideAnimation.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// Removal is posted again rather than done inside the animation callback.
						// The child count check covers a logoFrame that onResume has already
						// cleared.
						mHandler.post(new Runnable() {
							public void run() {
								if(logoFrame.getChildCount() > 0) {
									logoFrame.removeViewAt(logoFrame.getChildCount() - 1);
								}
								BackgroundMusic bgm = BackgroundMusic.getInstance(StartupActivity.this);
								// Starts the main theme only if nothing is playing, which leaves
								// alone a track another screen kept running.
								if(!bgm.isPlaying()) {
									bgm.playMainTheme();
								}
							}
						});
					}
				});
				// Fades the logo, the last child of logoFrame, which onAnimationEnd then removes.
				logoFrame.getChildAt(logoFrame.getChildCount() - 1)
						.startAnimation(hideAnimation);
				// Adds the nend banner once, at bottom centre, when that network is selected;
				// otherwise AdFrame shows its own banner.
				if(Globals.isNendActive && nendAdView == null) {
					// 広告を画面下部中央に配置する
					LayoutParams nendLayoutParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					nendLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					nendAdView = new NendAdView(getApplicationContext(), 0, "YOUR_NEND_API_KEY");
					rootLayout.addView(nendAdView, nendLayoutParams);
					nendAdView.loadAd();
				}
			}
		});
	}

	/**
	 * Plays the jingle at the stored music volume. On completion it sets jinglePlayFinished and
	 * fades the logo if loading has already ended.
	 */
	private void playStartupSound() {
		startupSound = MediaPlayer.create(this, R.raw.se00);
		startupSound.setVolume(BackgroundMusic.getInstance(this).getVolume(),
				BackgroundMusic.getInstance(this).getVolume());
		startupSound.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				jinglePlayFinished = true;
				if(loadFinished) {
					hideLogo();
				}
			}
		});
		startupSound.start();
    }
}
