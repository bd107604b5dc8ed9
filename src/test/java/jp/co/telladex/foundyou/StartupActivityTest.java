/*
 * Covers StartupActivity's opening. The logo is held while a jingle plays and until the saved
 * list.json has been read into the database, then it fades to the title with the main theme; a tap
 * on start before that read ends is refused. Each test writes or creates list.json before building
 * the activity, so the read at start sees it. stagesIn counts the stage rows that read has stored.
 */
package jp.co.telladex.foundyou;

import static jp.co.telladex.foundyou.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.loading.Loading;
import jp.co.telladex.foundyou.model.ItemDatabase;
import jp.co.telladex.foundyou.title.StartButton;
import jp.co.telladex.foundyou.title.Title;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
	private ActivityController<StartupActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		releaseMusic(controller.get());
	}

	private int stagesIn(ItemDatabase db) {
		return db.selectNoDownloadStages().size();
	}

	@Test
	public void logoStaysUntilTheJingleEndsThenTheTitleShowsWithTheMainTheme() throws Exception {
		reset(2000);
		File listFile = RuntimeEnvironment.getApplication().getFileStreamPath("list.json");
		Files.write(listFile.toPath(), list("http://localhost:8080/").getBytes(StandardCharsets.UTF_8));
		controller = Robolectric.buildActivity(StartupActivity.class).setup();
		StartupActivity activity = controller.get();
		ItemDatabase db = new ItemDatabase(activity);
		// Up to 100 polls of 50 ms for the loading thread to store both stages.
		for (int i = 0; i < 100 && stagesIn(db) < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals("the saved list is read at start", 2, stagesIn(db));
		db.close();
		Thread.sleep(100);

		idle(1000);
		assertEquals("the logo stays while the jingle plays", 1, logoFrame(activity).getChildCount());
		// No background music yet while the jingle keeps the logo up.
		assertFalse(BackgroundMusic.getInstance(activity).isPlaying());

		// one task at a time, until the logo starts to fade or is gone
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Running one task at a time catches the step where the fade starts, before the logo is
		// removed; 1000 tasks bound the loop.
		for (int k = 0; k < 1000 && logoFrame(activity).getChildCount() == 1
				&& logoFrame(activity).getChildAt(0).getAnimation() == null; k++) {
			looper.runOneTask();
		}
		View logo = logoFrame(activity).getChildAt(0);
		assertTrue("the logo fades", logo != null && logo.getAnimation() instanceof AlphaAnimation);
		// The title does not animate while the logo fades.
		assertNull(find(activity, Title.class).getAnimation());
		idle(1000);
		assertEquals(0, logoFrame(activity).getChildCount());
		BackgroundMusic bgm = BackgroundMusic.getInstance(activity);
		assertTrue(bgm.isPlaying() && bgm.isMainthemeCurrent());
		Title title = find(activity, Title.class);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertTrue(find(title, StartButton.class).isShown());
	}

	@Test
	public void startIsRefusedAndTheLogoStaysUntilTheSavedListIsRead() throws Exception {
		reset(300);
		// the loading thread blocks on opening this pipe until the test writes the list into it
		File listFile = RuntimeEnvironment.getApplication().getFileStreamPath("list.json");
		// mkfifo needs the files directory to exist and the host to have a mkfifo command; exit
		// code 0 means the pipe was made.
		listFile.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", listFile.getPath()).start().waitFor());
		controller = Robolectric.buildActivity(StartupActivity.class).setup();
		StartupActivity activity = controller.get();

		idle(1500);
		assertEquals("the jingle is over but the list is not read", 1, logoFrame(activity).getChildCount());
		find(activity, StartButton.class).performClick();
		// No Loading view appears, so the tap was ignored.
		assertNull("a tap on start is refused", find(activity, Loading.class));

		// Opening the pipe to write releases the loading thread's open, and closing it ends the
		// list for the reader.
		try (OutputStream out = new FileOutputStream(listFile)) {
			out.write(list("http://localhost:8080/").getBytes(StandardCharsets.UTF_8));
		}
		waitFor("the logo to fade", () -> logoFrame(activity).getChildCount() == 0);
		ItemDatabase db = new ItemDatabase(activity);
		// Both stages from the list end up in the database.
		assertEquals(2, stagesIn(db));
		db.close();
	}
}
