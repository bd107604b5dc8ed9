/*
 * Checks ListDownloader.readFromFile against a list.json written into the activity's files
 * directory, and checks ItemDatabase's stage clear flags, with each test opening and closing its
 * own database. The activity is only built, never created, and serves as the context for both the
 * files and the database.
 */
package jp.co.telladex.foundyou;

import static jp.co.telladex.foundyou.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.telladex.foundyou.model.Item;
import jp.co.telladex.foundyou.model.ItemDatabase;
import jp.co.telladex.foundyou.model.ListDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListDownloaderTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	private void saveList(String text) throws IOException {
		Files.write(activity.getFileStreamPath("list.json").toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void newerListKeepsProgressAndFetchesOnlyChangedPictures() throws Exception {
		installStages();
		ItemDatabase db = new ItemDatabase(activity);
		Item found = db.findByKey(101);
		found.setClearFlag(1);
		db.updateItem(found);

		// the server has a new picture for one character
		StringBuilder newer = new StringBuilder();
		for (String row : list("http://localhost:8080/").split("\n")) {
			// Only the row naming stage1_chara1.png gets a later date, so only that picture counts
			// as changed.
			newer.append(row.contains("\"stage1_chara1.png\"") ? row.replace("2026-08-01", "2026-09-01") : row).append('\n');
		}
		saveList(newer.toString());
		ListDownloader.readFromFile(activity, db);

		// That row belongs to item 102, the only one to fetch again, while item 101's clear flag
		// survives the reread.
		assertEquals(1, db.selectNotDownloaded().size());
		assertEquals(102, db.selectNotDownloaded().get(0).getId());
		assertEquals(1, db.findByKey(101).getClearFlag());
		db.close();
	}

	@Test
	public void clearedStageIsUnclearedWhileOneOfItsCharactersIsNotFound() throws Exception {
		installStages();
		ItemDatabase db = new ItemDatabase(activity);
		for (int id : new int[] { 100, 200, 201, 202, 203, 204, 205, 206, 207, 208 }) {
			Item item = db.findByKey(id);
			item.setClearFlag(1);
			db.updateItem(item);
		}
		// Item 100 loses its flag while 200, set along with 201 to 208, keeps it; the call is
		// expected to return 1.
		assertEquals(1, db.updateStageClearFlags());
		assertEquals(0, db.findByKey(100).getClearFlag());
		assertEquals(1, db.findByKey(200).getClearFlag());
		db.close();
	}

	@Test
	public void missingOrBrokenListIsAnIOException() throws Exception {
		ItemDatabase db = new ItemDatabase(activity);
		// With no list file the read fails with IOException, as it does for the truncated JSON
		// below.
		assertThrows(IOException.class, () -> ListDownloader.readFromFile(activity, db));
		saveList("[{\"_id\": 1");
		assertThrows(IOException.class, () -> ListDownloader.readFromFile(activity, db));
		db.close();
	}
}
