/*
 * Shows the ten drawables now_01 to now_10 in a row at the bottom of a box half the screen height
 * minus the ad area, and animates them as a chain of hops. Each image owns a TranslateAnimation
 * that rises and then reverses once. The shared listener's onAnimationRepeat fires when a rise
 * ends and starts the next image's hop, so the chain runs on and wraps to the first image.
 * fireAnimation restarts the chain at the first image; stopAnimation only prevents further hops
 * from being chained.
 */
package jp.co.telladex.foundyou.loading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.telladex.foundyou.common.Globals;

public class NowLoading extends FrameLayout {
    /**
     * SIDE_MARGIN and ANIMATION_TO are scaled by Globals.density; VIEW_MARGIN and the wider gap
     * below are applied as raw pixels.
     */
    private static final int SIDE_MARGIN = 24;
    private static final int VIEW_MARGIN = 4;
    private static final int VIEWS_COUNT = 10;
    private static final long ANIMATION_DURATION = 200;
    private static final long ANIMATION_DELAY = 30;
    private static final float ANIMATION_TO = 30;

    private LinearLayout contents;
    private List<ImageView> views;
    private List<Animation> animations;
    /**
     * Index of the image whose hop started most recently; the repeat callback advances it modulo
     * views.size().
     */
    private int currentAnimationIndex;
    /**
     * Read by the repeat callback; clearing it lets the current hop finish but chains no further
     * one.
     */
    private boolean animationEnabled;

    public NowLoading(Context context) {
        super(context);
        int totalWidth = (int)(Globals.displayWidth - (SIDE_MARGIN * Globals.density * 2));
        {
            // Example: 1920 px tall with adMobHeight 50 at density 3 gives (1920 - 150) / 2 = 885.
            int totalHeight =
                (Globals.displayHeight - (int) (Globals.adMobHeight * Globals.density + 0.5f)) / 2;
            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(totalWidth, totalHeight);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            setLayoutParams(layoutParams);
        }
        {
            contents = new LinearLayout(context);
            contents.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams contentsParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            contentsParams.gravity = Gravity.BOTTOM;
            addView(contents, contentsParams);
        }

        views      = new ArrayList<ImageView>();
        animations = new ArrayList<Animation>();

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // dummy
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (animationEnabled) {
                    // Wraps from the last image back to the first, e.g. index 9 becomes 0 with ten
                    // views.
                    currentAnimationIndex = (currentAnimationIndex + 1) % views.size();
                    views.get(currentAnimationIndex).startAnimation(
                            animations.get(currentAnimationIndex));
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // dummy
            }
        };

        for(int i = 0; i < VIEWS_COUNT; i++) {
            String resourceName = String.format("now_%1$02d", i + 1);
            int resourceID = getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            ImageView imageView = new ImageView(context);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceID);
            int width = bitmap.getWidth();
            imageView.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            // Weight equals the bitmap's pixel width, so spare row space is shared in proportion
            // to each image's width.
            params.weight = width;
            // 「Now」と「Loading」の間は広めに空ける
            if (i == 3) {
                params.leftMargin = 16;
            } else if (i > 0) {
                params.leftMargin = VIEW_MARGIN;
            }
            contents.addView(imageView, params);
            views.add(imageView);

            // Rises by 30 dp. REVERSE with one repeat brings it back down, and fill-before keeps
            // it at rest until the start offset has passed.
            TranslateAnimation animation = new TranslateAnimation(
                    0, 0, 0, (int)(-ANIMATION_TO * Globals.density + 0.5f));
            animation.setDuration(ANIMATION_DURATION);
            animation.setStartOffset(ANIMATION_DELAY);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(1);
            animation.setFillBefore(true);
            animation.setAnimationListener(animationListener);
            animations.add(animation);
        }
    }

    /**
     * animationEnabled is set before the first hop starts, so its repeat callback chains onward.
     */
    public void fireAnimation() {
        // A hop still rising from an earlier run would start a second chain at its repeat.
        views.get(currentAnimationIndex).clearAnimation();
        animationEnabled = true;
        currentAnimationIndex = 0;
        views.get(currentAnimationIndex).startAnimation(animations.get(currentAnimationIndex));
    }

    public void stopAnimation() {
        animationEnabled = false;
    }

    /**
     * Cancels every hop and empties views. fireAnimation indexes views, so it must not be called
     * afterwards.
     */
    public void destroy() {
        for (Animation animation : animations) {
            animation.cancel();
        }
        animations.clear();
        views.clear();
        contents.removeAllViews();
        contents = null;
        removeAllViews();
    }
}
