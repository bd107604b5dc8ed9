package jp.co.telladex.foundyou;

import static jp.co.telladex.foundyou.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telladex.foundyou.menu.StageThumbnail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, against the stand-in content server on
 * localhost:8080 (README): StartupActivity is launched, its start button tapped, and the stages
 * that the menu then lists are printed. Not a test; mvn test runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		// Sounds end after 300 ms of looper time, so waiting runs past them.
		reset(300);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		tapStart(startup);
		// Waits until StartupActivity has started the next activity. It fails after 200 tries, for
		// example when nothing serves the list.
		waitFor("the menu (is the content server running?)", () -> shadowOf(startup).peekNextStartedActivity() != null);
		// The menu is built from the intent that startup sent, so its extras reach it.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(startup).getNextStartedActivity())
				.setup().get();
		List<String> titles = new ArrayList<>();
		for (StageThumbnail thumbnail : findAll(menu.getWindow().getDecorView(), StageThumbnail.class, new ArrayList<>())) {
			titles.add(find(thumbnail, TextView.class).getText().toString());
		}
		System.out.println("Stages on the menu: " + String.join(", ", titles));
	}
}
