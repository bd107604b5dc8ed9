// Stand-in for the nend ad service's banner view: it shows an empty 320x50 dp box and loads no ad.
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class NendAdView extends View {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 50;

	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
	}

	/**
	 * This does nothing, unlike the SDK's view, which fetches an ad for its spot id and API key.
	 */
	public void loadAd() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (WIDTH * density + 0.5f), (int) (HEIGHT * density + 0.5f));
	}
}
