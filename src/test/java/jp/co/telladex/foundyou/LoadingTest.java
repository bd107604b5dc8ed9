/*
 * Runs StartupActivity's start and loading against a local HTTP server from startServer, whose
 * list status the tests change through listStatus. Globals.listUrl is pointed at that server for
 * each test and restored in tearDown, because it is static and would otherwise carry over into
 * later tests. After a tap on start, assertMenuOpensWithBothStagesDownloaded checks the outcome:
 * the menu launched, both stages stored with nothing left to fetch, and the picture and thumbnail
 * files on disk.
 */
package jp.co.telladex.foundyou;

import static jp.co.telladex.foundyou.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.telladex.foundyou.common.Globals;
import jp.co.telladex.foundyou.model.ItemDatabase;
import jp.co.telladex.foundyou.util.ImageFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
	/**
	 * A one-element array, so the server and the tests share a value that can still be changed
	 * after the server has started.
	 */
	private final int[] listStatus = { 200 };
	private final String defaultListUrl = Globals.listUrl;
	private HttpServer server;
	private ActivityController<StartupActivity> controller;
	private StartupActivity activity;

	@Before
	public void setUp() throws Exception {
		reset(300);
		server = startServer(listStatus);
		Globals.listUrl = baseUrl(server) + "list.json";
		open();
	}

	private void open() {
		controller = Robolectric.buildActivity(StartupActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		Globals.listUrl = defaultListUrl;
		controller.pause().stop().destroy();
		releaseMusic(activity);
	}

	private AlertDialog dialogSaying(int message) throws InterruptedException {
		waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message is compared with the string resource's text, not with its id.
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void assertMenuOpensWithBothStagesDownloaded() throws InterruptedException {
		waitFor("the menu", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
		ItemDatabase db = new ItemDatabase(activity);
		assertEquals(2, db.selectStages().size());
		assertTrue(db.selectNotDownloaded().isEmpty());
		db.close();
		// A character picture must be saved with content, the stage thumbnail is scaled to 280 x
		// 210, and no thumbnail is made for a character picture.
		assertTrue(activity.getFileStreamPath("stage2_chara7.png").length() > 0);
		Bitmap thumb = BitmapFactory.decodeFile(activity.getFileStreamPath("stage2_thumb.png").getPath());
		assertEquals(280, thumb.getWidth());
		assertEquals(210, thumb.getHeight());
		assertFalse(activity.getFileStreamPath("stage2_chara7_thumb.png").exists());
	}

	@Test
	public void startDownloadsListAndPicturesThenOpensTheMenu_retryAfterNoNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the start ends in a dialog; putting the network back and pressing
		// its positive button tries again.
		shadowOf(cm).setActiveNetworkInfo(null);
		tapStart(activity);
		AlertDialog dialog = dialogSaying(R.string.network_not_available);

		shadowOf(cm).setActiveNetworkInfo(network);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertMenuOpensWithBothStagesDownloaded();
	}

	@Test
	public void missingPictureIsAskedForAgainOnlyAfterAPause() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		server.createContext("/stage2_chara7.png", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		tapStart(activity);
		// Up to 100 waits of 50 ms, about five seconds, for the first request, then 2.5 seconds
		// more; two to four requests in that span mean the failed picture is asked for again after
		// a pause, neither at once nor never.
		for (int i = 0; i < 100 && asked.get() == 0; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(2500);
		assertTrue(asked.get() + " requests", asked.get() >= 2 && asked.get() <= 4);
	}

	@Test
	public void thumbnailOfAPictureOfThumbnailSizeIsUsable() throws Exception {
		try (OutputStream out = activity.openFileOutput("stage3.png", Context.MODE_PRIVATE)) {
			Bitmap.createBitmap(280, 210, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A picture already at thumbnail size must come back as a bitmap that has not been
		// recycled.
		assertFalse(ImageFiles.createThumbBitmap(activity, "stage3.png", 280, 210).isRecycled());
	}

	@Test
	public void failedFirstListLoadEndsInTheErrorDialog() throws Exception {
		listStatus[0] = 500;
		tapStart(activity);
		dialogSaying(R.string.data_load_error);
		assertNull(shadowOf(activity).peekNextStartedActivity());
		// A failed first load saves no list and opens no menu.
		assertFalse(activity.getFileStreamPath("list.json").exists());
	}

	@Test
	public void failedLaterListLoadKeepsTheSavedListAndGetsThePictures() throws Exception {
		// the first start is left only once its logo has gone, as the saved list's reading is over then
		waitFor("the logo to go", () -> logoFrame(activity).getChildCount() == 0);
		// The controller destroyed here is replaced by the one open() builds next, which tearDown
		// then destroys.
		controller.pause().stop().destroy();
		// The list is saved as if from an earlier run, so the reopened activity reads it at start.
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("list.json").toPath(),
				list(baseUrl(server)).getBytes(StandardCharsets.UTF_8));
		open();

		// A 500 on the list is now no error: the saved list is used and its pictures are fetched.
		listStatus[0] = 500;
		tapStart(activity);
		assertMenuOpensWithBothStagesDownloaded();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
