package jp.co.telladex.foundyou;

import static jp.co.telladex.foundyou.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;

import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.common.OptionButton;
import jp.co.telladex.foundyou.menu.StageThumbnail;
import jp.co.telladex.foundyou.model.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;

	@Before
	public void setUp() throws Exception {
		reset(300);
		installStages();
		controller = Robolectric.buildActivity(MenuActivity.class).setup();
		menu = controller.get();
		idle(500);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		releaseMusic(menu);
	}

	@Test
	public void optionButtonTurnsTheSoundOffAndOnAndKeepsIt() {
		OptionButton option = find(menu, OptionButton.class);
		ImageView image = (ImageView) option.getChildAt(0);
		assertEquals(R.drawable.b_sound1, imageOf(image));

		option.performClick();
		assertEquals(0f, BackgroundMusic.getInstance(menu).getVolume(), 0f);
		assertEquals(0f, menu.getSharedPreferences(menu.getPackageName(), Context.MODE_PRIVATE)
				.getFloat("sound_volume", -1f), 0f);
		assertEquals(R.drawable.b_sound2, imageOf(image));

		option.performClick();
		assertEquals(1f, BackgroundMusic.getInstance(menu).getVolume(), 0f);
		assertEquals(1f, menu.getSharedPreferences(menu.getPackageName(), Context.MODE_PRIVATE)
				.getFloat("sound_volume", -1f), 0f);
		assertEquals(R.drawable.b_sound1, imageOf(image));
	}

	@Test
	public void scrollingSelectsTheNextStageAndOnlyTheSelectedOneOpens() {
		StageThumbnail second = findAll(menu.getWindow().getDecorView(), StageThumbnail.class, new ArrayList<>()).get(1);
		second.performClick();
		assertNull("a stage not selected does not open", shadowOf(menu).getNextStartedActivityForResult());

		// a drag of more than half a row up, then the gallery settles on the next stage
		ScrollView gallery = find(menu, ScrollView.class);
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 350, 0));
		for (int y = 300; y >= 50; y -= 50) {
			gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 350 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 50, 0));
		idle(1000);

		second.performClick();
		Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(2, ((Item) intent.getSerializableExtra("stage")).getStageId());
	}

	@Test
	public void backKeyDoesNotLeaveTheMenu() {
		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(menu.isFinishing());
	}
}
