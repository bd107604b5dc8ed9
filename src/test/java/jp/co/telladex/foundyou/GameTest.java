/*
 * Drives one stage of the game under Robolectric, from a tap on the menu's selected thumbnail
 * through the clear view and back to the menu, checking the screen against what ItemDatabase holds
 * after each tap. The menu controller built in setUp lives for the whole test. It is paused and
 * stopped while a GameActivity runs, then brought back by backToMenu once the game's result is
 * delivered. A game from openSelectedStage must be destroyed by the test, either through
 * finishRound or directly. The database handle opened on the menu is the one read for each round's
 * characters and their clear flags.
 */
package jp.co.telladex.foundyou;

import static jp.co.telladex.foundyou.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telladex.foundyou.common.BackButton;
import jp.co.telladex.foundyou.common.BackgroundMusic;
import jp.co.telladex.foundyou.game.CharactersBox;
import jp.co.telladex.foundyou.game.ClearView;
import jp.co.telladex.foundyou.game.GameStage;
import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.model.ItemDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Stage 1 is the one that thumbnail 0 opens, and it holds CHARACTERS characters, six of which
	 * make up each round.
	 */
	private static final int STAGE = 1;
	private static final int CHARACTERS = 8;

	private ActivityController<MenuActivity> menuController;
	private MenuActivity menu;
	private ItemDatabase db;

	@Before
	public void setUp() throws Exception {
		reset(300);
		installStages();
		menuController = Robolectric.buildActivity(MenuActivity.class).setup();
		menu = menuController.get();
		db = new ItemDatabase(menu);
	}

	@After
	public void tearDown() {
		db.close();
		menuController.pause().stop().destroy();
		releaseMusic(menu);
	}

	/** Taps the menu's selected stage and starts the game that it asks for. */
	private ActivityController<GameActivity> openSelectedStage() {
		thumbnail(menu, 0).performClick();
		// getNextStartedActivityForResult takes the intent off the menu's queue, so each call sees
		// only the launch just made; the same intent builds the game and later lets backToMenu
		// route the result.
		Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(STAGE, ((Item) intent.getSerializableExtra("stage")).getStageId());
		// The menu is paused and stopped as it would be beneath a started game, which is why every
		// later open is preceded by a restart or start and resume of the menu.
		menuController.pause().stop();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
		idle(100);
		return game;
	}

	private void touch(GameStage stage, View character) {
		// getLeft and getTop are relative to the parent, so this centre is in the stage's
		// coordinates only while the character is a direct child of the stage, as playRound's
		// indexes assume.
		float x = character.getLeft() + character.getWidth() / 2f;
		float y = character.getTop() + character.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// DOWN and UP at the same point and time make a tap with no movement; nothing idles here,
		// so a caller can send several touches before their posted work runs.
		stage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		stage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void tap(GameStage stage, View character) {
		touch(stage, character);
		// The idle lets the tap's effects show before the caller reads the strip or the database.
		idle(100);
	}

	private int onStrip(GameActivity game) {
		CharactersBox box = find(game, CharactersBox.class);
		// The strip is the box's last child, holding one view per character still sought, so each
		// find lowers its count by one.
		return ((ViewGroup) box.getChildAt(box.getChildCount() - 1)).getChildCount();
	}

	/** Taps every character in the stage picture; the round's own are checked off and stored. */
	private void playRound(GameActivity game) throws Exception {
		GameStage stage = find(game, GameStage.class);
		List<Item> characters = db.selectStageItems(STAGE);
		List<Item> round = db.selectCurrentItems(STAGE);
		// Child 0 of the stage is not a character, so character i from selectStageItems is child i
		// + 1.
		assertEquals(characters.size(), stage.getChildCount() - 1);
		int found = 0;
		for (int i = 0; i < characters.size(); i++) {
			int strip = onStrip(game);
			tap(stage, stage.getChildAt(i + 1));
			// Only a character of the current round counts: the strip shrinks by one, the round's
			// clear count reaches found and its stored flag becomes 1; any other leaves strip and
			// count as they were.
			if (round.contains(characters.get(i))) {
				found++;
				assertEquals(strip - 1, onStrip(game));
				assertEquals(found, db.currentClearCount(STAGE));
				assertEquals(1, db.findByKey(characters.get(i).getId()).getClearFlag());
			} else {
				assertEquals("a character not sought stays on", strip, onStrip(game));
				assertEquals(found, db.currentClearCount(STAGE));
			}
		}
		assertEquals(round.size(), found);
	}

	/** The clear view's title, once the round is over; then the game ends with RESULT_OK. */
	private int finishRound(ActivityController<GameActivity> controller) throws Exception {
		GameActivity game = controller.get();
		ClearView clear = find(game, ClearView.class);
		assertNotNull("the clear view shows", clear);
		// Child 2 of the clear view is its title image, read before the game finishes and is
		// destroyed.
		int title = imageOf((ImageView) clear.getChildAt(2));
		// Nothing here calls finish, so the game must end by itself after the clear view.
		waitFor("the game to end", game::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		controller.pause().stop().destroy();
		return title;
	}

	private void backToMenu(ActivityController<GameActivity> game) {
		// receiveResult finds the pending request by the intent the menu started, which is why the
		// game's own intent is handed back.
		shadowOf(menu).receiveResult(game.get().getIntent(), Activity.RESULT_OK, null);
		// Restart, start and resume rerun the menu's lifecycle so its first thumbnail shows the
		// new stars and count.
		menuController.restart().start().resume();
		idle(100);
	}

	private int litStars() {
		int lit = 0;
		for (ImageView view : findAll(thumbnail(menu, 0), ImageView.class, new ArrayList<>())) {
			// Each star2 image counts as one lit star.
			lit += imageOf(view) == R.drawable.star2 ? 1 : 0;
		}
		return lit;
	}

	/** The cleared count as its digit images, e.g. no06 no10 no08 for 6/8. */
	private List<Integer> countShown() {
		List<Integer> digits = new ArrayList<>();
		for (ImageView view : findAll(thumbnail(menu, 0), ImageView.class, new ArrayList<>())) {
			int image = imageOf(view);
			// Any drawable id between no00 and no10 is taken as a digit image, collected in view
			// order so the list reads as the count is laid out.
			if (image >= R.drawable.no00 && image <= R.drawable.no10) {
				digits.add(image);
			}
		}
		return digits;
	}

	@Test
	public void stageFromTheMenuIsPlayedRoundByRoundUntilComplete() throws Exception {
		assertEquals(0, litStars());
		assertTrue(countShown().isEmpty());

		// first play: six of the eight are chosen
		ActivityController<GameActivity> game = openSelectedStage();
		// All six found in the first round shows 6/8 on the thumbnail.
		assertEquals(6, db.selectCurrentItems(STAGE).size());
		playRound(game.get());
		assertEquals(R.drawable.clear, finishRound(game));
		backToMenu(game);
		assertEquals(1, litStars());
		assertEquals(List.of(R.drawable.no06, R.drawable.no10, R.drawable.no08), countShown());

		// every later round starts anew with six, the two not yet found among the favoured
		for (int round = 2; db.clearCount(STAGE) < CHARACTERS; round++) {
			assertTrue(round < 20);
			game = openSelectedStage();
			assertEquals(6, db.selectCurrentItems(STAGE).size());
			// A new round's clear count starts at zero while earlier finds stay in clearCount.
			assertEquals(0, db.currentClearCount(STAGE));
			playRound(game.get());
			int title = finishRound(game);
			// The title is comp only on the round that brings the cleared total to eight, and
			// clear on every round before it.
			assertEquals(db.clearCount(STAGE) == CHARACTERS ? R.drawable.comp : R.drawable.clear, title);
			backToMenu(game);
		}
		assertEquals(2, litStars());
		assertEquals(List.of(R.drawable.no08, R.drawable.no10, R.drawable.no08), countShown());
	}

	@Test
	public void roundLeftHalfWayGoesOnWhereItWas() throws Exception {
		ActivityController<GameActivity> game = openSelectedStage();
		List<Item> round = db.selectCurrentItems(STAGE);
		GameStage stage = find(game.get(), GameStage.class);
		List<Item> characters = db.selectStageItems(STAGE);
		// Only the round's first character is found before the back button leaves the game half
		// way.
		tap(stage, stage.getChildAt(characters.indexOf(round.get(0)) + 1));
		find(game.get(), BackButton.class).performClick();
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();

		menuController.start().resume();
		game = openSelectedStage();
		List<Item> rest = db.selectCurrentItems(STAGE);
		// The reopened round keeps its order and drops only the character already found.
		assertEquals(round.subList(1, round.size()), rest);
		assertEquals(rest.size(), onStrip(game.get()));
		game.pause().stop().destroy();
	}

	@Test
	public void charactersFoundDuringASlideAllLeaveTheStrip() throws Exception {
		ActivityController<GameActivity> game = openSelectedStage();
		idle(500);
		GameStage stage = find(game.get(), GameStage.class);
		List<Item> characters = db.selectStageItems(STAGE);
		List<Item> round = db.selectCurrentItems(STAGE);
		// the first starts the strip's slide; the last, beyond the strip's four shown, and the
		// second wait for it to end
		for (int i : new int[] { 0, 5, 1 }) {
			// No idle between the three touches, so the later two arrive while the strip is still
			// moving; afterwards each is gone, leaving 6 - 3 = 3.
			touch(stage, stage.getChildAt(characters.indexOf(round.get(i)) + 1));
		}
		idle(1000);
		assertEquals(3, onStrip(game.get()));
		game.pause().stop().destroy();
	}

	@Test
	public void backButtonAndBackKeyEndTheGameAndItsMusic() throws Exception {
		ActivityController<GameActivity> game = openSelectedStage();
		BackgroundMusic bgm = BackgroundMusic.getInstance(game.get());
		// During a game the music plays, but not the main theme.
		assertTrue(bgm.isPlaying() && !bgm.isMainthemeCurrent());
		find(game.get(), BackButton.class).performClick();
		assertTrue(game.get().isFinishing());
		// The music stops on pause, after the back button has already finished the game.
		game.pause();
		assertFalse(bgm.isPlaying());
		game.stop().destroy();

		menuController.start().resume();
		game = openSelectedStage();
		// onKeyDown returns true for the back key, so the key is consumed and the game finishes as
		// with the button.
		assertTrue(game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.get().isFinishing());
		game.pause();
		assertFalse(bgm.isPlaying());
		game.stop().destroy();
	}
}
