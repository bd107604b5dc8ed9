/*
 * Holds one shared ad banner frame for the process, which screens attach to their own layout.
 * getInstance creates it lazily. onResume moves it from its previous parent into the given one and
 * requests an ad. onPause stops loading only for the activity that last resumed it. destroy
 * releases the ad view and clears the shared instance. When Globals.isNendActive is set, the
 * constructor builds no ad view, and onResume and onPause do nothing.
 */
package jp.co.telladex.foundyou.common;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * AdMobの広告を表示するViewです.
 */
public class AdFrame extends FrameLayout {
	private static AdFrame instance;
	private AdView adView;
	private ViewGroup parent;

	private AdRequest adRequest;
	private Activity activity;

	public static AdFrame getInstance(Activity activity) {
		if(instance == null) {
			instance = new AdFrame(activity);
		}
		return instance;
	}

	private AdFrame(Context context) {
		super(context);
	}

	/**
	 * Create the AdMob object
	 */
	public AdFrame(Activity context) {
		super(context);
		if(!Globals.isNendActive) {
			LayoutParams layoutParams =
					new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			this.setLayoutParams(layoutParams);

			// create AdMob view
			LayoutParams adParams =
					new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			adParams.gravity = Gravity.CENTER;
			adView = new AdView(context, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			addView(adView, adParams);
			adRequest = new AdRequest();
		}
	}

	/**
	 * set this AdMobView on the UI
	 * @param parent
	 */
	public void onResume(Activity activity, ViewGroup parent) {
		if(!Globals.isNendActive) {
			// Adding the frame to its current parent again is skipped, and a frame in another
			// parent is detached first, because a view can have only one parent.
			if(this.parent != parent) {
				if(this.parent != null) {
					this.parent.removeView(this);
				}
				parent.addView(this);
			}
			this.parent = parent;
			this.activity = activity;
			adView.loadAd(adRequest);
		}
	}

	/**
	 * stop AdMob loading()
	 */
	public void onPause(Activity activity) {
		if(!Globals.isNendActive) {
			if(activity == this.activity) {
				adView.stopLoading();
			}
		}
	}

	public void destroy() {
		if(adView != null) {
			adView.stopLoading();
			adView.destroy();
			adView = null;
		}
		adRequest = null;
		activity = null;
		parent = null;
		// The next getInstance makes a new frame instead of returning this emptied one.
		instance = null;
	}

}
