/*
 * Builds a horizontal progress bar from three stretched background images (two edge caps and a
 * middle) and overlays a fill image plus the hikouki image. Every size comes from
 * Globals.displayWidth, Globals.density and the artwork proportions in the ORIGINAL_ constants.
 * The fill starts shifted left by progressRange, so most of it lies outside its clipping frame.
 * setCount then slides the fill and the hikouki image right together with one shared
 * TranslateAnimation. setTotal supplies the divisor; with a total of zero, every count maps to
 * position zero.
 */
package jp.co.telladex.foundyou.loading;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.Globals;

public class LoadingProgress extends FrameLayout {
    /**
     * Source pixel sizes of the artwork; only their ratios are used, scaled to the bar height.
     */
    private static final float ORIGINAL_EDGE_WIDTH    = 60;
    private static final float ORIGINAL_EDGE_HEIGHT   = 92;
    private static final float ORIGINAL_HIKOUKI_WIDTH     = 142;
    private static final float ORIGINAL_HIKOUKI_HEIGHT   = 84;
    private static final float ORIGINAL_PROGRESS_WIDTH  = 16;
    private static final float ORIGINAL_PROGRESS_HEIGHT = 28;

    /**
     * Density-independent units, multiplied by Globals.density and rounded with +0.5f.
     */
    private static final float SIDE_MARGIN = 20;
    private static final float BAR_HEIGHT = 50;
    private static final float BAR_TOP_MARGIN = 16;
    private static final float HIKOUKI_MARGIN_OFFSET = 14;
    /**
     * Milliseconds per pixel of travel. For example, a 173-pixel move animates for 519 ms.
     */
    private static final long ANIMATION_DURATION = 3;

    private ImageView progressBar;
    private ImageView hikouki;
    private Animation animation;
    private int total;
    /**
     * Pixels the fill and the hikouki image travel between zero and full progress.
     */
    private float progressRange;
    /**
     * Last target offset in pixels; the next animation starts from it.
     */
    private int currentIndicator;

    public LoadingProgress(Context context) {
        super(context);
        // Example: on a 1080 px wide screen at density 3, totalWidth = 1080 - 20*3*2 = 960.
        int totalWidth = (int)(Globals.displayWidth - SIDE_MARGIN * Globals.density * 2 + 0.5f);
        // At density 3, barHeight = 150 and barMargin = 48.
        int barHeight = (int)(BAR_HEIGHT * Globals.density + 0.5f);
        int barMargin = (int)(BAR_TOP_MARGIN * Globals.density + 0.5f);
        {
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(totalWidth, barHeight + barMargin);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            setLayoutParams(layoutParams);
        }
        {
            LinearLayout barFrame = new LinearLayout(context);
            barFrame.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams barFrameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, barHeight);
            barFrameParams.topMargin = barMargin;
            barFrameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            addView(barFrame, barFrameParams);

            // Each edge cap keeps its 60:92 aspect at the bar height, so 150 gives 98 px. The
            // middle takes the rest: 960 - 2*98 = 764.
            int edgeWidth = (int)(barHeight * ORIGINAL_EDGE_WIDTH / ORIGINAL_EDGE_HEIGHT + 0.5f);
            int progressWidth = totalWidth - edgeWidth * 2;

            {
                FrameLayout barLeft = new FrameLayout(context);
                LinearLayout.LayoutParams barLeftParams =
                    new LinearLayout.LayoutParams(edgeWidth, barHeight);
                barFrame.addView(barLeft, barLeftParams);

                ImageView bar1 = new ImageView(context);
                bar1.setImageResource(R.drawable.bar1);
                bar1.setScaleType(ScaleType.FIT_XY);
                barLeft.addView(bar1);
            }
            {
                FrameLayout barMiddle = new FrameLayout(context);
                LinearLayout.LayoutParams barMiddleParams =
                        new LinearLayout.LayoutParams(progressWidth, barHeight);
                barFrame.addView(barMiddle, barMiddleParams);

                ImageView bar2 = new ImageView(context);
                bar2.setImageResource(R.drawable.bar2);
                bar2.setScaleType(ScaleType.FIT_XY);
                barMiddle.addView(bar2);
            }
            {
                FrameLayout barRight = new FrameLayout(context);
                LinearLayout.LayoutParams barRightParams =
                        new LinearLayout.LayoutParams(edgeWidth, barHeight);
                barFrame.addView(barRight, barRightParams);

                ImageView bar3 = new ImageView(context);
                bar3.setImageResource(R.drawable.bar3);
                bar3.setScaleType(ScaleType.FIT_XY);
                barRight.addView(bar3);
            }

            // This second layer sits at the same offset and height as barFrame, so its children
            // overlay the three segments.
            FrameLayout progressFrame = new FrameLayout(context);
            LayoutParams progressFrameParams = new LayoutParams(totalWidth, barHeight);
            progressFrameParams.topMargin = barMargin;
            progressFrameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            addView(progressFrame, progressFrameParams);

            // Converts artwork pixels to screen pixels, e.g. 150 / 92 ≈ 1.63.
            float scale = barHeight / ORIGINAL_EDGE_HEIGHT;

            ImageView bar4 = new ImageView(context);
            bar4.setImageResource(R.drawable.bar4);
            bar4.setScaleType(ScaleType.FIT_XY);
            // bar4 is the fill's fixed start cap, centred inside the left edge cap. For example,
            // 98*16/60 rounds to 26 px wide, leaving (98 - 26) / 2 = 36 px on each side.
            int progressEdgeWidth = (int)(edgeWidth * ORIGINAL_PROGRESS_WIDTH / ORIGINAL_EDGE_WIDTH + 0.5f);
            int progressLeftMargin = (edgeWidth - progressEdgeWidth) / 2;
            LayoutParams bar4Params = new LayoutParams(
                    progressEdgeWidth,
                    (int)(ORIGINAL_PROGRESS_HEIGHT * scale + 0.5f));
            bar4Params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            bar4Params.leftMargin = progressLeftMargin;
            progressFrame.addView(bar4, bar4Params);

            int hikoukiWidth = (int)(ORIGINAL_HIKOUKI_WIDTH * scale + 0.5f);
            // progressBarLeft is the hikouki image's left edge at zero progress, 14 artwork pixels
            // left of bar4. progressRange moves its right edge to the same offset short of the
            // bar's right end. Example: 960 - 22.8 - 232 - 13.2 = 692.
            float progressBarLeft = progressLeftMargin - HIKOUKI_MARGIN_OFFSET * scale;
            progressRange = edgeWidth * 2 + progressWidth -
                    HIKOUKI_MARGIN_OFFSET * scale - hikoukiWidth - progressBarLeft;

            // Clipping frame for the fill. It begins just after bar4, so the fill never draws over
            // the start cap.
            FrameLayout activeBarFrame = new FrameLayout(context);
            FrameLayout.LayoutParams activeBarFrameParams =
                    new FrameLayout.LayoutParams(progressWidth, barHeight);
            activeBarFrameParams.leftMargin = progressLeftMargin + progressEdgeWidth;
            activeBarFrameParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            progressFrame.addView(activeBarFrame, activeBarFrameParams);

            progressBar = new ImageView(context);
            progressBar.setImageResource(R.drawable.bar5);
            progressBar.setScaleType(ScaleType.FIT_XY);
            // The fill is progressRange plus half the hikouki width wide and sits progressRange to
            // the left. At rest only that half-width shows inside the frame, and each pixel of
            // translation uncovers one more pixel.
            FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
                    (int)(progressRange + hikoukiWidth / 2),
                    (int) (ORIGINAL_PROGRESS_HEIGHT * scale + 0.5f));
            progressBarParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            progressBarParams.leftMargin = (int)(-progressRange);
            activeBarFrame.addView(progressBar, progressBarParams);

            // Added after the fill so it draws on top. Its resting position is progressBarLeft,
            // rounded.
            hikouki = new ImageView(context);
            hikouki.setImageResource(R.drawable.hikouki);
            LayoutParams hikoukiParams =
                    new LayoutParams(hikoukiWidth, (int) (ORIGINAL_HIKOUKI_HEIGHT * scale + 0.5f));
            hikoukiParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            hikoukiParams.leftMargin = (int)(progressBarLeft + 0.5f);
            progressFrame.addView(hikouki, hikoukiParams);
        }
    }

    /**
     * Synchronized with setCount. Resetting currentIndicator means the next animation starts from
     * offset zero.
     */
    public synchronized void setTotal(int total) {
        this.total = total;
        currentIndicator = 0;
    }

    /**
     * Drops the update while an animation is still running; a later call animates straight to the
     * position of its own count. Example: total 100, count 25, range 692 gives progress 0.25 and
     * position 173.
     */
    public synchronized void setCount(int count) {
        if (animation != null && !animation.hasEnded()) {
            // wait next call.
            return;
        }

        float progress = total > 0 ? ((float)count / total) : 0;
        int position = (int)(progressRange * progress + 0.5f);
        // Positions that round to the same pixel skip animating altogether.
        if (position != currentIndicator) {
            animation = new TranslateAnimation(currentIndicator, position, 0, 0);
            animation.setDuration(ANIMATION_DURATION * Math.abs(position - currentIndicator));
            animation.setFillAfter(true);
            animation.setInterpolator(new LinearInterpolator());
            // One Animation instance drives both views, so they move in lockstep: setAnimation
            // attaches it to the fill and startAnimation on the hikouki image starts it.
            // Fill-after keeps both at the new offset.
            progressBar.setAnimation(animation);
            hikouki.startAnimation(animation);
            currentIndicator = position;
        }
    }

    /**
     * Cancels the running animation and detaches the children; setCount must not be called after
     * this because it uses the nulled views.
     */
    public void destroy() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        removeAllViews();
        progressBar = null;
        hikouki = null;
    }
}
