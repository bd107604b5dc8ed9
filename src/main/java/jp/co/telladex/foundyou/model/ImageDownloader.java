/*
 * Downloads item images over HTTP into app-private files, marks each item as downloaded in the
 * ItemDatabase, and reports progress through ImageLoadListener. A start call resets the counters
 * and fetches the items one after another on the calling thread. Each fetch ends in
 * downloadFinished or downloadFailed, which update the shared counters and the failed list. When
 * successes plus failures reach the total, downloadCompleted reports success, retries only the
 * failed items after a pause within a time window, or reports failure.
 */
package jp.co.telladex.foundyou.model;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telladex.foundyou.util.HttpUtils;
import jp.co.telladex.foundyou.util.ImageFiles;
import jp.co.telladex.foundyou.util.UserAgent;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownloader {

    /**
     * Started fires once per start call with the item count; completed fires with 0 straight away
     * for an empty list. Updated fires after each successful fetch, and failed reports the counts
     * once retrying is off or its window has passed.
     */
    public interface ImageLoadListener {
        public void imageDownloadStarted(int itemCount);
        public void imageDownloadUpdated(int itemCount, int downloadedCount);
        public void imageDownloadCompleted(int itemCount);
        public void imageDownloadFailed(int itemCount, int downloadedCount);
    }

    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout.
     */
    private static final int TIME_OUT = 20000;
    /**
     * Retry window in milliseconds, measured from the first retry decision of a run.
     */
    private static final long RETRY_TERM = 60 * 1000;
    private static final long RETRY_INTERVAL = 1000;
    
    private ImageLoadListener listener;
    private Activity activity;
    private ItemDatabase database;
    private List<Item> failedItems;

    private int totalCount;
    private int downloadedCount;
    /**
     * Defaults to true; when false, the first incomplete round reports failure at once.
     */
    private boolean shouldRetry = true;
    /**
     * Stays null until the first retry decision after a start call, and start resets it so each
     * run gets a fresh window.
     */
    private Date retryStartTime;

    public ImageDownloader(Activity activity, ImageLoadListener listener, ItemDatabase database) {
        this.activity = activity;
        this.listener = listener;
        this.database = database;
        this.failedItems = new ArrayList<Item>();
    }
    

    public void start(){
        
        // Only items the database reports as not yet downloaded are fetched.
        List<Item> notDownloadedItems = database.selectNotDownloaded();
        this.totalCount = notDownloadedItems.size();
        this.downloadedCount = 0;
        this.failedItems.clear();
        this.retryStartTime = null;
        
        if(listener != null) {
            listener.imageDownloadStarted(this.totalCount);
            if(this.totalCount == 0) {
                listener.imageDownloadCompleted(0);
            }
        }
        
        for(Item item : notDownloadedItems){
            downloadImage(item);
        }
    }

    /**
     * Same flow as start(), but the caller supplies the items instead of the database query.
     */
    public void start(List<Item> notDownloadedItems, boolean isDownloadInterrupted) {
        
        this.totalCount = notDownloadedItems.size();
        this.downloadedCount = 0;
        this.failedItems.clear();
        this.retryStartTime = null;
        
        if(listener != null) {
            listener.imageDownloadStarted(this.totalCount);
            if(this.totalCount == 0) {
                listener.imageDownloadCompleted(0);
            }
        }
        
        for(Item item : notDownloadedItems){
            downloadImage(item);
        }
    }
    
    private void retryDownload() {
        
        // Swaps in a fresh list before retrying, so the completion check counts only this round's
        // failures. For example, with 3 items, 2 done and 1 failed, the sum drops to 2 until the
        // retried item reports back.
        List<Item> tempItems = this.failedItems;
        this.failedItems = new ArrayList<Item>();
        
        for(Item item : tempItems){
            downloadImage(item);
        }
    }
    
    public void setShouldRetry(boolean shouldRetry) {
        this.shouldRetry = shouldRetry;
    }

    /**
     * Each call builds and shuts down its own client, so no connection state carries over between
     * items.
     */
    private void downloadImage(final Item item) { // タイムアウト設定
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);

        HttpClient httpClient = new DefaultHttpClient(httpParams);

        try {
            HttpParams params = httpClient.getParams();

            // UA文字列設定
            params.setParameter(CoreProtocolPNames.USER_AGENT, UserAgent.getApplicationUAString());

            SchemeRegistry sr = httpClient.getConnectionManager().getSchemeRegistry();
            // Registers the HTTPS scheme from HttpUtils on this client's connection manager before
            // the request runs.
            sr.register(HttpUtils.getHttpsScheme());

            HttpGet httpGet = new HttpGet(item.getUrl());

            HttpResponse response = httpClient.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();

            // Only 2xx codes count as success: 200 passes, while 304 or 404 give 3 or 4 and go to
            // the failed list.
            if (status / 100 != 2) {
                downloadFailed(item);
                return;
            }

            HttpEntity entity = response.getEntity();

            InputStream in = entity.getContent();
            FileOutputStream fos;
            try {
                // MODE_PRIVATE without append replaces any earlier file of the same name, so a
                // retry rewrites the image from scratch.
                fos = activity.openFileOutput(item.getFileName(), Activity.MODE_PRIVATE);
                try {
                    byte[] bytes = new byte[1024];
                    int readLen;
                    // read returns -1 at the end of the stream; only readLen bytes of each
                    // 1024-byte buffer are written.
                    while ((readLen = in.read(bytes)) >= 0) {
                        fos.write(bytes, 0, readLen);
                    }
                    // A stage picture also gets the 280x210 "_thumb" file that StageThumbnail shows.
                    if (item.getItemId() < 0) {
                        // "stage1.png" becomes "stage1_thumb.png". Every dot in the name gets the
                        // suffix, not just the last one.
                        FileOutputStream thumb = activity.openFileOutput(item.getFileName().replace(".", "_thumb."), Activity.MODE_PRIVATE);
                        try {
                            ImageFiles.createThumbBitmap(activity, item.getFileName(), 280, 210).compress(Bitmap.CompressFormat.PNG, 100, thumb);
                        } finally {
                            thumb.close();
                        }
                    }
                    downloadFinished(item);
                } finally {
                    fos.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any I/O or HTTP exception counts the item as failed, so it joins the next retry
            // round.
            downloadFailed(item);
        } finally {
            // Runs on success, on a non-2xx return and on an exception alike.
            httpClient.getConnectionManager().shutdown();
            
            System.gc();
        }
    }
    
    /**
     * The first call in a run opens the window and returns true. Later calls return true while at
     * most 60000 ms have passed, so a round decided at 61 s reports failure instead.
     */
    private boolean shouldRetry() {
        boolean shouldRetry = false;
        
        if (this.shouldRetry) {
            if (retryStartTime == null) {
                retryStartTime = new Date();
                shouldRetry = true;
            }
            else {
                Date now = new Date();
                long diff = now.getTime() - retryStartTime.getTime();
                if (diff <= RETRY_TERM) {
                    shouldRetry = true;
                }
            }
        }
        
        return shouldRetry;
    }
    
    private void downloadCompleted() {
        
        // With no listener set, nothing is reported and no retry round runs.
        if(listener != null){
            if(this.totalCount == this.downloadedCount){
                listener.imageDownloadCompleted(this.totalCount);
            }
            else {
                // Retrying calls downloadImage directly, so each retry round nests deeper in the
                // stack until all items succeed or the window closes; the pause before each round
                // keeps a failing server from being asked back to back and the rounds few.
                if (shouldRetry()) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                    }
                    retryDownload();
                }
                else {
                    listener.imageDownloadFailed(this.totalCount, this.downloadedCount);
                }
            }
        }
    }

    /**
     * Synchronized with downloadFailed, so the counter and list updates and the completion check
     * don't interleave.
     */
    private synchronized void downloadFinished(Item item) {
        
        try{
        	item.setDownloaded(true);
            database.updateItem(item);
            // Counted only after the database update succeeds. If the update throws, the item is
            // retried as a failure even though its file was written.
            this.downloadedCount++;
        }
        catch(Exception e) {
            this.failedItems.add(item);
        }
        
        if(listener != null){
            listener.imageDownloadUpdated(this.totalCount, this.downloadedCount);
            // Completion is judged only once every item has an outcome, either downloaded or
            // failed.
            if(this.totalCount == this.downloadedCount + this.failedItems.size()){
                downloadCompleted();
            }
        }
    }

    /**
     * Unlike downloadFinished, this sends no update callback and only runs the completion check.
     */
    private synchronized void downloadFailed(Item item) {
        this.failedItems.add(item);
        
        if(this.totalCount == this.downloadedCount + this.failedItems.size()) {
            downloadCompleted();
        }
    }
    
    /**
     * start and the result methods use database and failedItems, so no download may run or start
     * after this.
     */
    public void destroy() {
        this.activity = null;
        this.listener = null;
        this.database = null;
        this.failedItems.clear();
        this.failedItems = null;
    }
}
