/*
 * Exercises MenuActivity with the stages from installStages: the sound option, the gallery's
 * scrolling and selection, the key character's place on a thumbnail, the ad frame across a pause,
 * and the back key. Only the selected thumbnail opens a stage, which it passes as the serializable
 * "stage" extra of an activity started for a result. setUp builds and idles one menu; tearDown
 * destroys it and releases the music.
 */
package jp.co.telladex.foundyou;

import static jp.co.telladex.foundyou.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;

import jp.co.telladex.foundyou.common.AdFrame;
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
		// The option's child 0 is its image: b_sound1 with the sound on, b_sound2 with it off.
		assertEquals(R.drawable.b_sound1, imageOf(image));

		option.performClick();
		// Each click flips the volume between 0 and 1 and stores it as sound_volume in the
		// preferences named after the package; the default of -1 makes a missing value fail.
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
	public void flingSelectsTheFlickedStage() {
		// a short quick flick up from the gallery's top padding, too short to scroll half a row
		ScrollView gallery = find(menu, ScrollView.class);
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100, 80, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100, 60, 0));
		// Robolectric draws no frames: the gallery's scroll moves on as one drawn just before the snap would
		idle(240);
		gallery.computeScroll();
		idle(1000);

		// Thumbnail 1 opens only because the flick made it the selected stage, which is stage 2.
		thumbnail(menu, 1).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(2, ((Item) intent.getSerializableExtra("stage")).getStageId());
	}

	@Test
	public void keyCharacterSitsOnTheBoardLikeTheOtherLayers() {
		StageThumbnail thumbnail = thumbnail(menu, 0);
		// The thumbnail is scaled from a height of 356, so ratio turns the board's offsets into
		// pixels; at a height of 178, ratio is 0.5 and the key character sits 26 and 56 px from
		// the board.
		float ratio = thumbnail.getLayoutParams().height / 356f;
		ViewGroup.MarginLayoutParams board = (ViewGroup.MarginLayoutParams) thumbnail.getChildAt(0).getLayoutParams();
		ViewGroup.MarginLayoutParams keyChar = null;
		for (ImageView view : findAll(thumbnail, ImageView.class, new ArrayList<>())) {
			// The key character is found by its question drawable, and the margins read are those
			// of its parent frame, not of the image.
			if (imageOf(view) == R.drawable.ita_chara_question) {
				keyChar = (ViewGroup.MarginLayoutParams) ((View) view.getParent()).getLayoutParams();
			}
		}
		// the key character's frame is at (52, 112) of the board's 560 x 348
		assertEquals(52 * ratio, keyChar.leftMargin - board.leftMargin, 1f);
		// The offset is a difference of two margins, with 1 px allowed for rounding.
		assertEquals(112 * ratio, keyChar.topMargin - board.topMargin, 1f);
	}

	@Test
	public void menuLeftWithinTwoSecondsOfOpeningEndsCleanly() {
		// a menu that has not been drawn yet, so no animation frame moves the clock on
		ActivityController<MenuActivity> second = Robolectric.buildActivity(MenuActivity.class).create().start().resume();
		second.pause().stop().destroy();
		// The test passes if the two seconds after the destroy run without a failure from work the
		// menu left behind.
		idle(2000);
	}

	@Test
	public void adFrameDestroyedIsMadeAnewForTheNextScreen() {
		controller.pause();
		// AdFrame.getInstance hands back a shared frame; after it is destroyed during a pause, the
		// resume must show one again.
		AdFrame.getInstance(menu).destroy();
		controller.resume();
		assertTrue(AdFrame.getInstance(menu).isShown());
	}

	@Test
	public void scrollingSelectsTheNextStageAndOnlyTheSelectedOneOpens() {
		StageThumbnail second = thumbnail(menu, 1);
		second.performClick();
		// A click on a thumbnail that is not selected starts nothing.
		assertNull("a stage not selected does not open", shadowOf(menu).getNextStartedActivityForResult());

		// a drag of more than half a row up, then the gallery settles on the next stage
		ScrollView gallery = find(menu, ScrollView.class);
		long now = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 350, 0));
		// Six moves, each 50 px and 50 ms apart, then the release at the last point: 300 px up in
		// 300 ms.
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
		// The back key is consumed, and the menu does not finish.
		assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(menu.isFinishing());
	}
}
