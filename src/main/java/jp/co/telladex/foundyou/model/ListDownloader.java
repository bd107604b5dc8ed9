/*
 * Fetches the stage list JSON over HTTP, saves it as list.json in app storage, and loads it into
 * ItemDatabase. start runs on the calling thread: it calls loadListStarted, downloads, writes the
 * file, then calls readFromFile, and ends with loadListFinished or loadListFailed. readFromFile is
 * static, so the saved list can be loaded without downloading. It keeps an item's downloaded mark
 * only when the stored update timestamp still matches.
 */
package jp.co.telladex.foundyou.model;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.util.HttpUtils;
import jp.co.telladex.foundyou.util.UserAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ステージとキャラクターの一覧(JSONの配列)をダウンロードしてファイルに保存し, データベースに読み込む.
 */
public class ListDownloader {

    /**
     * A normal run of start calls loadListStarted, then one of the other two.
     */
    public interface ListLoadListener {
        void loadListStarted();
        void loadListFinished();
        void loadListFailed();
    }

    private static final String TAG = "ListDownloader";
    private static final String LIST_FILE_NAME = "list.json";
    /**
     * Milliseconds, applied to both connecting and each socket read.
     */
    private static final int TIME_OUT = 20000;

    private Activity activity;
    private ListLoadListener listener;
    private ItemDatabase database;
    private boolean isFirst;

    public ListDownloader(Activity activity, ListLoadListener listener, ItemDatabase database) {
        this.activity = activity;
        this.listener = listener;
        this.database = database;
    }

    /**
     * 呼び出し元のスレッドでダウンロードする. 結果はリスナーに通知する.
     */
    public void start() {
        // Checked before this download writes the file, so isFirst reflects the state before the
        // call.
        isFirst = !activity.getFileStreamPath(LIST_FILE_NAME).exists();
        listener.loadListStarted();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        boolean loaded = false;
        try {
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UserAgent.getApplicationUAString());
            // Registering the https scheme lets listUrl use https on port 443.
            httpClient.getConnectionManager().getSchemeRegistry().register(HttpUtils.getHttpsScheme());

            HttpResponse response = httpClient.execute(new HttpGet(Globals.listUrl));
            // Integer division accepts 200 to 299; 204 passes, while 304 or 404 leads to
            // loadListFailed.
            if (response.getStatusLine().getStatusCode() / 100 == 2) {
                byte[] body = EntityUtils.toByteArray(response.getEntity());
                // MODE_PRIVATE replaces the previous list. If readFromFile then throws, the new
                // file stays saved but the listener still gets loadListFailed.
                FileOutputStream fos = activity.openFileOutput(LIST_FILE_NAME, Activity.MODE_PRIVATE);
                try {
                    fos.write(body);
                } finally {
                    fos.close();
                }
                readFromFile(activity, database);
                loaded = true;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        } finally {
            // In finally, so connections are released on success, on a bad status and on
            // IOException.
            httpClient.getConnectionManager().shutdown();
        }

        if (loaded) {
            listener.loadListFinished();
        } else {
            listener.loadListFailed();
        }
    }

    /**
     * 今回のダウンロードの前に保存済みの一覧が無かった場合true.
     */
    public boolean isFirst() {
        return isFirst;
    }

    public void destroy() {
        activity = null;
        listener = null;
        database = null;
    }

    /**
     * 保存済みの一覧をデータベースに書き込む. プレイ状況は残し, 画像は更新日時が変わった場合に再取得させる.
     * @throws IOException 一覧が無い, または読めない場合
     */
    public static void readFromFile(Activity activity, ItemDatabase database) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // A missing file makes openFileInput throw FileNotFoundException, an IOException.
        InputStream in = activity.openFileInput(LIST_FILE_NAME);
        try {
            byte[] bytes = new byte[1024];
            int readLen;
            // Bytes are collected first and decoded once below, so a multi-byte UTF-8 character
            // split across two 1024-byte reads still decodes whole.
            while ((readLen = in.read(bytes)) >= 0) {
                text.write(bytes, 0, readLen);
            }
        } finally {
            in.close();
        }

        List<Item> items = new ArrayList<Item>();
        try {
            // The text must be a JSON array; any missing key or wrong type below throws
            // JSONException, wrapped at the end.
            JSONArray rows = new JSONArray(text.toString("UTF-8"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Item item = new Item();
                item.setId(row.getInt("_id"));
                item.setStageId(row.getInt("stage_id"));
                item.setItemId(row.getInt("item_id"));
                item.setFileName(row.getString("file_name"));
                item.setUrl(row.getString("url"));
                item.setX(row.getInt("x"));
                item.setY(row.getInt("y"));
                item.setZ(row.getInt("z"));
                item.setTitleJa(row.getString("title_ja"));
                item.setTitleEn(row.getString("title_en"));
                item.setTitleZh(row.getString("title_zh"));
                item.setTitleKo(row.getString("title_ko"));
                item.setUpdateTimestamp(row.getString("update_timestamp"));

                Item stored = database.findByKey(item.getId());
                // All three must hold: for example, stored "A" downloaded and new "A" gives true,
                // while new "B" gives false so the picture is fetched again.
                item.setDownloaded(stored != null && stored.isDownloaded()
                        && item.getUpdateTimestamp().equals(stored.getUpdateTimestamp()));
                items.add(item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Written in one call after every row has parsed, so a JSON error leaves the database
        // unchanged.
        database.updateItems(items);
    }
}
