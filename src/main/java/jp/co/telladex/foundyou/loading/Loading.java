/*
 * Builds a full-screen loading overlay that stacks a background, the hopping NowLoading images and
 * a LoadingProgress bar, and drives a two-stage download: first a list through ListDownloader,
 * then images through ImageDownloader, both writing into one ItemDatabase opened for each attempt.
 * fireAnimation starts the animations and, until a run has completed, a download. Downloader
 * callbacks post view and listener work through a Handler created when the view was built. A
 * missing network or a failed stage shows an alert whose retry button restarts the whole sequence
 * from the list stage.
 */
package jp.co.telladex.foundyou.loading;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import jp.co.telladex.foundyou.R;
import jp.co.telladex.foundyou.common.BackGround;
import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.model.ImageDownloader;
import jp.co.telladex.foundyou.model.ItemDatabase;
import jp.co.telladex.foundyou.model.ListDownloader;

public class Loading extends FrameLayout {
    /**
     * Both callbacks are posted through mHandler. loadFailed is reached only from the image stage;
     * a first-attempt list failure or a missing network shows the retry alert without calling
     * either method.
     */
    public interface LoadingListener {
        void loadCompleted();
        void loadFailed();
    }

    private BackGround backGround;
    private NowLoading nowLoading;
    private LoadingProgress progress;
    private ListDownloader listDownloader;
    private ImageDownloader imageDownloader;
    private ItemDatabase database;
    private LoadingListener listener;
    private Activity activity;
    /**
     * Set only when the image stage completes; once true, fireAnimation restarts the animations
     * without downloading again.
     */
    private boolean downloadCompleted;
    /**
     * Bound to the looper of the thread that ran the constructor; callbacks from the downloaders
     * post UI work through it.
     */
    private Handler mHandler;

    /**
     * Kept private so the overlay is always built with an Activity and a listener, which
     * startDownload, showAlert and the callbacks dereference.
     */
    @SuppressWarnings("unused")
    private Loading(Context context) {
        super(context);
    }

    public Loading(Activity activity, LoadingListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        mHandler = new Handler();
        downloadCompleted = false;

        backGround = new BackGround(activity);
        addView(backGround);

        LinearLayout contentsFrame = new LinearLayout(activity);
        contentsFrame.setOrientation(LinearLayout.VERTICAL);
        LayoutParams contentsParams =
            new LayoutParams(Globals.displayWidth, LayoutParams.WRAP_CONTENT);
        contentsParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(contentsFrame, contentsParams);

        nowLoading = new NowLoading(activity);
        contentsFrame.addView(nowLoading);
        progress = new LoadingProgress(activity);
        contentsFrame.addView(progress);

        // consume touches so views underneath do not receive them
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // dummy
            }
        });
    }

    /**
     * Tears down the child views, any downloader still in flight and a database left open by an
     * unfinished load. The fields are nulled and the other methods dereference them, so the view
     * cannot be reused afterwards.
     */
    public void destroy() {
        backGround.destroy();
        backGround = null;
        nowLoading.destroy();
        nowLoading = null;
        progress.destroy();
        progress = null;

        if (listDownloader != null) {
            listDownloader.destroy();
            listDownloader = null;
        }
        if (imageDownloader != null) {
            imageDownloader.destroy();
            imageDownloader = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }

        listener = null;
    }

    /**
     * Called each time the overlay is shown. Only image completion flips downloadCompleted, so
     * every call before that point begins a new download attempt.
     */
    public void fireAnimation() {
        backGround.fireAnimation();
        nowLoading.fireAnimation();
        if (!downloadCompleted) {
            startDownload();
        }
    }

    /**
     * Halts only the visual animations; a running download continues and still reports to the
     * listener.
     */
    public void stopAnimation() {
        backGround.stopAnimation();
        nowLoading.stopAnimation();
    }

    /**
     * Resets the bar to zero and checks for a connected network, then runs the list stage on a new
     * thread. This is also the retry entry point from showAlert.
     */
    private void startDownload() {
        progress.setCount(0);

        ConnectivityManager cm =
            (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the else branch alerts at once, and no database is opened.
        if(networkInfo != null && cm.getActiveNetworkInfo().isConnected()){
            // The database is opened here and shared by both downloaders. Every path that ends the
            // load (first list failure, image completion or failure) closes it and nulls the field.
            database = new ItemDatabase(activity);
            listDownloader = new ListDownloader(activity,
                                                new ListDownloader.ListLoadListener() {
                public void loadListStarted() {
                }

                // The list downloader is released before the image stage reuses the same open
                // database.
                public void loadListFinished() {
                    listDownloader.destroy();
                    listDownloader = null;
                    startImageDownload();
                }

                // isFirst is read before destroy because the downloader is discarded right after.
                // When it is true, the load stops: the database is closed and a retry alert is
                // posted to the handler's thread. Otherwise the image stage starts as if the list
                // had finished.
                public void loadListFailed() {
                    final boolean isFirst = listDownloader.isFirst();
                    listDownloader.destroy();
                    listDownloader = null;
                    if (isFirst) {
                        database.close();
                        database = null;
                        mHandler.post(new Runnable() {
                            public void run() {
                                showAlert(activity.getString(R.string.data_load_error));
                            }
                        });
                    } else {
                        startImageDownload();
                    }
                }
            },  database);

            // The list stage starts off the constructing thread. For this reason the callbacks
            // hand view and listener work to mHandler instead of touching them directly.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listDownloader.start();
                }
            }).start();
        } else {
            // network disabled
            showAlert(activity.getString(R.string.network_not_available));
        }
    }

    /**
     * Creates the image stage over the same database and calls start on the calling thread, which
     * is the list callback's thread. Reported totals and counts feed LoadingProgress.
     */
    private void startImageDownload() {
        imageDownloader = new ImageDownloader(activity, new ImageDownloader.ImageLoadListener() {
            public void imageDownloadStarted(final int total) {
                // uiThread
                mHandler.post(new Runnable() {
                    public void run() {
                        // setTotal also resets the bar's indicator position to zero.
                        progress.setTotal(total);
                    }
                });
            }

            public void imageDownloadUpdated(final int total, final int downloaded) {
                // uiThread
                mHandler.post(new Runnable() {
                    public void run() {
                        // Only the downloaded count is passed; LoadingProgress divides it by the
                        // total set earlier. For example, 25 of 100 maps to a quarter of its
                        // travel range.
                        progress.setCount(downloaded);
                    }
                });
            }

            // Closes the shared database and sets downloadCompleted before notifying, so a later
            // fireAnimation does not download again.
            public void imageDownloadCompleted(final int downloaded) {
                database.close();
                database = null;
                downloadCompleted = true;
                imageDownloader.destroy();
                imageDownloader = null;
                // uiThread
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.loadCompleted();
                    }
                });
            }

            // Unlike a first list failure, a failure here reports loadFailed to the listener and
            // also offers the retry alert. Retry restarts from the list stage with a new database.
            public void imageDownloadFailed(final int total, final int downloaded) {
                database.close();
                database = null;
                imageDownloader.destroy();
                imageDownloader = null;
                // uiThread
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.loadFailed();
                        showAlert(activity.getString(R.string.data_load_error));
                    }
                });
            }
        }, database);
        imageDownloader.start();
    }

    /**
     * The dialog is not cancellable, so Retry is the only way out, and it reruns startDownload.
     * Callback paths post this method through mHandler instead of calling it directly.
     */
    private void showAlert(String message) {
        new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                                         .setPositiveButton(activity.getString(R.string.retry),
                                                            new DialogInterface. OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startDownload();
            }
        }).show();
    }
}
