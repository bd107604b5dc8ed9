package jp.co.telladex.foundyou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.telladex.foundyou.common.ActionProhibition;
import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.loading.Loading;
import jp.co.telladex.foundyou.menu.StageThumbnail;
import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.model.ItemDatabase;
import jp.co.telladex.foundyou.model.ListDownloader;
import jp.co.telladex.foundyou.title.StartButton;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: sounds of a given length, the stand-in server's files, waiting on the app's threads. */
final class AppTestSupport {
	static final File SERVER_DIR = new File("stubs/server");

	private AppTestSupport() {
	}

	/**
	 * Every sound lasts durationMs of the main looper's clock but the music, whose players loop:
	 * Robolectric's player posts its end twice on each loop, so the music gets a length that no
	 * test reaches. App state of an earlier test is dropped.
	 */
	static void reset(int durationMs) {
		DataSource bgm01 = DataSource.toDataSource("android.resource://jp.co.telladex.foundyou/" + R.raw.bgm01);
		DataSource bgm02 = DataSource.toDataSource("android.resource://jp.co.telladex.foundyou/" + R.raw.bgm02);
		// Music is matched by resource URI. One hour is longer than any test runs.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
				ds.equals(bgm01) || ds.equals(bgm02) ? 3600000 : durationMs, 0));
		// Clears the prohibition left by an earlier test, so start can be taken again.
		ActionProhibition.resetProhibit();
	}

	static void releaseMusic(Activity activity) {
		BackgroundMusic.getInstance(activity).destroy();
	}

	/** The stand-in server's list, its addresses pointed at baseUrl. */
	static String list(String baseUrl) throws IOException {
		String text = new String(Files.readAllBytes(new File(SERVER_DIR, "list.json").toPath()), StandardCharsets.UTF_8);
		// The list's addresses are rewritten so every download goes to the given server.
		return text.replace("http://localhost:8080/", baseUrl);
	}

	/** Serves stubs/server on a free port of this machine; listStatus[0] is the list's HTTP status. */
	static HttpServer startServer(int[] listStatus) throws IOException {
		// Port 0 picks a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			File file = new File(SERVER_DIR, name);
			// A missing file gets an empty body and a 404.
			byte[] body = name.equals("list.json") ? list(base).getBytes(StandardCharsets.UTF_8)
					: file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// listStatus[0] is read on each request, so a test can change it between downloads.
			int status = name.equals("list.json") ? listStatus[0] : file.isFile() ? 200 : 404;
			// -1 tells the server there is no body. 0 would mean a chunked body.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String baseUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Saves the stand-in list as the app's list file and reads it in, every picture downloaded. */
	static void installStages() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Written with the default address, not a running server's.
		Files.write(activity.getFileStreamPath("list.json").toPath(), list("http://localhost:8080/").getBytes(StandardCharsets.UTF_8));
		ItemDatabase db = new ItemDatabase(activity);
		ListDownloader.readFromFile(activity, db);
		// Pictures are copied from the server directory and marked downloaded, so the app fetches
		// nothing.
		for (Item item : db.selectNotDownloaded()) {
			Files.copy(new File(SERVER_DIR, item.getFileName()).toPath(), activity.getFileStreamPath(item.getFileName()).toPath());
			item.setDownloaded(true);
			db.updateItem(item);
		}
		db.close();
	}

	/** Runs the main looper in steps of 100 ms (real and simulated) until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 100 ms make 20 s of looper time, with about 4 s of real sleep for the app's
		// own threads.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// The real sleep lets background threads, which the looper clock does not drive, make
			// progress.
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first in child order, returning the first match, or null if none is found.
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static <T extends View> List<T> findAll(View view, Class<T> type, List<T> found) {
		// A matched view is not searched further, so nested matches are skipped.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findAll(group.getChildAt(i), type, found);
			}
		}
		return found;
	}

	/** The drawable resource that an image view shows, or that a bitmap was decoded from. */
	static int imageOf(ImageView view) {
		Drawable drawable = view.getDrawable();
		// A bitmap decoded from a resource carries that id. Other drawables report their own.
		if (drawable instanceof BitmapDrawable && shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId() > 0) {
			return shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId();
		}
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * Taps start until the loading thread lets it through and the overlay is on the title. Its
	 * hopping letters are stopped at once: Robolectric runs each hop as frames that move the clock
	 * on, and as every hop starts the next, the main looper would never run idle.
	 */
	static void tapStart(StartupActivity activity) throws InterruptedException {
		StartButton start = find(activity, StartButton.class);
		waitFor("start to be taken", () -> {
			// Clicks repeat because start is ignored while ActionProhibition holds, until loading
			// finishes.
			start.performClick();
			return find(activity, Loading.class) != null;
		});
		find(activity, Loading.class).stopAnimation();
	}

	/** The title screen's frame that holds the startup logo, above the title. */
	static ViewGroup logoFrame(Activity startup) {
		ViewGroup content = startup.findViewById(android.R.id.content);
		// This depends on layout order: the second child of the content's first child.
		return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
	}

	/** The menu's stage card at index, in the gallery's order. */
	static StageThumbnail thumbnail(Activity menu, int index) {
		// Throws if fewer cards than index + 1 are on the menu.
		return findAll(menu.getWindow().getDecorView(), StageThumbnail.class, new ArrayList<>()).get(index);
	}

	static <T extends View> T find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}
}
