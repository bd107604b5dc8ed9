/*
 * Stores game items in a single SQLite table and offers queries, counts and batch updates over it.
 * Rows with a negative item id serve as per-stage entries for the stage queries, while rows with
 * item id zero or above are that stage's items; download_flg separates downloaded rows from
 * pending ones. Every read goes through SELECT_SQL and itemFromCursor, and every write goes
 * through update, which replaces the whole row. The multi-step writers wrap their reads and writes
 * in one transaction and are synchronized on this object; the readers are not.
 */
package jp.co.telladex.foundyou.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds one writable connection, open from construction until close is called.
 */
public class ItemDatabase {

	private static final String TAG = "ItemDatabase";

	private static final String DATABASE_NAME = "item.db";
	private static final int DATABASE_VERSION = 1;
	private static final String ITEM_TABLE_NAME = "item_data";

	private static final String ID_COL = "_id";
	private static final String STAGE_ID_COL = "stage_id";
	private static final String ITEM_ID_COL = "item_id";
	private static final String FILE_NAME_COL = "file_name";
	private static final String URL_COL = "url";
	private static final String X_COL = "x";
	private static final String Y_COL = "y";
	private static final String Z_COL = "z";
	private static final String TITLE_JA_COL = "title_ja";
	private static final String TITLE_EN_COL = "title_en";
	private static final String TITLE_ZH_COL = "title_zh";
	private static final String TITLE_KO_COL = "title_ko";
	private static final String UPDATE_TIMESTAMP_COL = "update_timestamp";
	private static final String CLEAR_FLG_COL = "clear_flg";
	private static final String CURRENT_FLG_COL = "current_flg";
	private static final String ITEM_ORDER_COL = "item_order";
	private static final String DOWNLOAD_FLG_COL ="download_flg";

	/**
	 * Divisor that resetItems applies to the random order of uncleared items; with 2 their orders
	 * land in the lower half of the range, so they sort first more often.
	 */
	private static final int HIT_RATE = 2;

	/**
	 * itemFromCursor reads these columns by position, so any new column must go in the same place
	 * in both; download_flg comes before item_order here. The trailing space lets callers append
	 * WHERE or a table alias directly.
	 */
	private static final String SELECT_SQL = "SELECT " + ID_COL + ", " + STAGE_ID_COL + ", " + ITEM_ID_COL + ", " + FILE_NAME_COL + 
			", " + URL_COL + ", " + X_COL + ", " + Y_COL + ", " + Z_COL + ", " + TITLE_JA_COL + ", " + TITLE_EN_COL + ", " + TITLE_ZH_COL + 
			", " + TITLE_KO_COL + ", " + UPDATE_TIMESTAMP_COL + ", " + CLEAR_FLG_COL + ", " + CURRENT_FLG_COL + ", " + DOWNLOAD_FLG_COL + ", " + ITEM_ORDER_COL + " FROM " + ITEM_TABLE_NAME + " ";

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public ItemDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening here creates or upgrades the database if needed, so the connection already
		// exists before any query runs.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Looks up one row by its _id primary key and returns null when nothing matches or reading
	 * fails.
	 */
	public Item findByKey(int id) {
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + ID_COL + " = ?;", new String[] { String.valueOf(id) });

		Item item = null;
		try {
			List<Item> items = itemsFromCursor(cursor);
			if (!items.isEmpty()) item = items.get(0);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return item;
	}

	public List<Item> selectNotDownloaded() {
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + DOWNLOAD_FLG_COL + " = 0;", null);

		// Stays null if reading the cursor throws, so callers get null on failure but an empty
		// list when no row matches.
		List<Item> items = null;
		try {
			items = itemsFromCursor(cursor);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return items;
	}
	public List<Item> selectNotDownloaded(int stageId) {
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + STAGE_ID_COL + " = ? AND " + DOWNLOAD_FLG_COL + " = 0;", 
				new String[] { String.valueOf(stageId) });

		List<Item> items = null;
		try {
			items = itemsFromCursor(cursor);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Counts stage entries not yet downloaded; returns 0 when the query yields no row or fails.
	 */
	public int notDownloadedStageCount() {
		int count = 0;
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + ITEM_TABLE_NAME + " WHERE " + ITEM_ID_COL + " < 0 AND " + DOWNLOAD_FLG_COL + " = 0", null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return count;
	}
	public List<Item> selectStages() {
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + ITEM_ID_COL + " < 0 AND " + DOWNLOAD_FLG_COL + " = 1 ORDER BY " + ID_COL + ";", null);

		List<Item> items = null;
		try {
			items = itemsFromCursor(cursor);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return items;
	}

	public List<Item> selectNoDownloadStages() {
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + ITEM_ID_COL + " < 0 AND " + DOWNLOAD_FLG_COL + " = 0 ORDER BY " + ID_COL + ";", null);

		List<Item> items = null;
		try {
			items = itemsFromCursor(cursor);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return items;
	}
	public List<Item> selectStageItems(int stageId) {
		// current_flg < 1 covers both -1 and 0 as set by resetItems, so this returns every
		// downloaded item of the stage whose flag is not positive, sorted by z.
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " >= 0 AND " + CURRENT_FLG_COL + " < 1 AND " + DOWNLOAD_FLG_COL + " = 1 ORDER BY " + Z_COL + ";", new String[] { String.valueOf(stageId) });

		List<Item> items = null;
		try {
			items = itemsFromCursor(cursor);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Matches on the stage and item ids rather than _id; if several rows share the pair, the first
	 * one returned is used.
	 */
	public Item findById(int stageId, int itemId) {
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " = ?",
				new String[] { String.valueOf(stageId), String.valueOf(itemId) });

		Item item = null;
		try {
			List<Item> items = itemsFromCursor(cursor);
			if (!items.isEmpty()) item = items.get(0);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return item;
	}

	/**
	 * Picks the downloaded item with the smallest non-negative item id in the stage, e.g. ids 0, 3
	 * and 7 give the item with id 0.
	 */
	public Item selectKeyItem(int stageId) {
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " >= 0 AND " + DOWNLOAD_FLG_COL + " = 1 ORDER BY " + ITEM_ID_COL + " LIMIT 1;",
				new String[] { String.valueOf(stageId) });

		Item item = null;
		try {
			List<Item> items = itemsFromCursor(cursor);
			if (!items.isEmpty()) item = items.get(0);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return item;
	}

	public List<Item> selectCurrentItems(int stageId) {
		// Only current_flg = 0 matches, which resetItems gives to at most six rows of the stage.
		Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " >= 0 AND " + CURRENT_FLG_COL + " = 0 AND " + DOWNLOAD_FLG_COL + " = 1 ORDER BY " + Z_COL + ";", new String[] { String.valueOf(stageId) });

		List<Item> items = null;
		try {
			items = itemsFromCursor(cursor);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Counts the same rows that resetItems reshuffles: downloaded items of the stage with item id
	 * zero or above.
	 */
	public int itemCount(int stageId) {
		int count = 0;
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + ITEM_TABLE_NAME + " WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " >= 0 AND " + DOWNLOAD_FLG_COL + " = 1;", new String[] { String.valueOf(stageId) });
		try {
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return count;
	}
	/**
	 * Any clear_flg above zero counts as cleared.
	 */
	public int clearCount(int stageId) {
		int count = 0;
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + ITEM_TABLE_NAME + " WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " >= 0 AND " + CLEAR_FLG_COL + " > 0 AND " + DOWNLOAD_FLG_COL + " = 1;", new String[] { String.valueOf(stageId) });
		try {
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return count;
	}

	public int currentClearCount(int stageId) {
		int count = 0;
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM " + ITEM_TABLE_NAME + " WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL+ " >= 0 AND " + CURRENT_FLG_COL + " > 0 AND " + DOWNLOAD_FLG_COL + " = 1;", new String[] { String.valueOf(stageId) });
		try {
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * Finds stage entries with clear_flg = 1 whose stage still has some row, item or entry and
	 * downloaded or not, with clear_flg below 1, and sets their flag to 0. For example, a stage 5
	 * entry with flag 1 and one stage 5 item with flag 0 becomes 0. Returns how many entries
	 * changed.
	 */
	public synchronized int updateStageClearFlags() {
		int count = 0;
		mDb.beginTransaction();
		try {
			String sql = SELECT_SQL + " a";
			sql += " WHERE a." + ITEM_ID_COL + " < 0";
			sql += " AND a." + CLEAR_FLG_COL + " = 1";
			sql += " AND EXISTS";
			sql += " (SELECT b." + ID_COL + " FROM " + ITEM_TABLE_NAME + " b";
			sql += " WHERE a." + STAGE_ID_COL + " = b." + STAGE_ID_COL;
			sql += " AND b." + CLEAR_FLG_COL +" < 1" + ")";
			Cursor cursor = mDb.rawQuery(sql, null);
			try {
				List<Item> items = itemsFromCursor(cursor);
				// updateItem replaces the whole row with the values just read, so only the clear
				// flag actually changes.
				for (Item item : items) {
					item.setClearFlag(0);
					updateItem(item);
					count++;
				}
			}
			catch (Exception e) {
				Log.w(TAG, e);
			}
			finally {
				cursor.close();
			}
			// Still reached when reading the cursor failed, since that exception is caught above,
			// so whatever updates ran are committed.
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
		return count;
	}

	/**
	 * Reshuffles a stage: each downloaded item gets current_flg -1 and a fresh random item_order,
	 * then the six lowest orders get current_flg 0. With enableClearFlag true every clear flag is
	 * first reset to 0; otherwise flags are kept. The result sums updateItem results from the
	 * first pass only.
	 */
	public synchronized int resetItems(int stageId, boolean enableClearFlag) {
		int count = 0;
		mDb.beginTransaction();
		try {
			List<Item> items = null;
			Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " >= 0 AND " + DOWNLOAD_FLG_COL + " = 1;",
					new String[] { String.valueOf(stageId) });
			try {
				items = itemsFromCursor(cursor);
			}
			catch (Exception e) {
				Log.w(TAG, e);
			}
			finally {
				cursor.close();
			}

			for (Item item : items) {

				item.setClearFlag(enableClearFlag ? 0 : item.getClearFlag());
				item.setCurrentFlag(-1);

				// Uncleared items get a lower order so they are more likely to be picked
				item.setItemOrder((int) (Math.random() * Integer.MAX_VALUE));
				// The order drawn above lies in [0, Integer.MAX_VALUE); e.g. 0.6 gives 1288490188,
				// which an uncleared item turns into 644245094. Uncleared items thus all fall in
				// the lower half, while cleared ones spread over the whole range; when every flag
				// was zeroed, all are halved and the draw stays uniform.
				if (item.getClearFlag() < 1) item.setItemOrder(item.getItemOrder() / HIT_RATE);
				count += updateItem(item);
			}

			// Runs after the updates inside the same transaction, so ordering by item_order sees
			// the new random values; a stage with fewer than six items gets all of them.
			cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + STAGE_ID_COL + " = ? AND " + ITEM_ID_COL + " >= 0 AND " + DOWNLOAD_FLG_COL + " = 1 ORDER BY " + ITEM_ORDER_COL + " LIMIT 6;",
					new String[] { String.valueOf(stageId) });
			List<Item> currentItems = null;
			try {
				currentItems = itemsFromCursor(cursor);
			}
			catch (Exception e) {
				Log.w(TAG, e);
			}
			finally {
				cursor.close();
			}
			// These writes are not added to the returned count.
			for (Item item : currentItems) {
				item.setCurrentFlag(0);
				updateItem(item);
			}
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
		return count;
	}

	/**
	 * Returns whatever update returns; an exception here is logged and gives 0.
	 */
	public synchronized int updateItem(Item item) {
		int result = 0;
		try {
			result = update(item);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		return result;
	}

	/**
	 * Writes incoming items while keeping the stored clear flag, current flag and order of any row
	 * with the same _id, so refreshed item data does not wipe play state. Items with no stored row
	 * keep their own values and are inserted by the replace in update.
	 */
	public synchronized int updateItems(List<Item> items) {
		int count = 0;
		mDb.beginTransaction();
		try {
			for (Item item : items) {
				Cursor cursor = mDb.rawQuery(SELECT_SQL + "WHERE " + ID_COL + " = ?;", new String[] { String.valueOf(item.getId()) });
				try {
					Item prevItem = null;
					try {
						if (cursor != null && cursor.moveToFirst()) {
							prevItem = itemFromCursor(cursor);
						}

						if (prevItem != null) {
							item.setClearFlag(prevItem.getClearFlag());
							item.setCurrentFlag(prevItem.getCurrentFlag());
							item.setItemOrder(prevItem.getItemOrder());
						}
					}
					catch (Exception e) {
						Log.w(TAG, e);
						// Returning here skips setTransactionSuccessful, so endTransaction rolls
						// back every item already written in this batch; the inner finally still
						// closes the cursor.
						return 0;
					}
				}
				finally {
					cursor.close();
				}
				count += updateItem(item);
			}
			mDb.setTransactionSuccessful();
		}
		finally {
			mDb.endTransaction();
		}
		return count;
	}

	/**
	 * Deletes by _id only and returns the rows removed, or 0 after a logged failure.
	 */
	public synchronized int deleteItem(Item item) {
		int result = 0;
		try {
			result = mDb.delete(ITEM_TABLE_NAME, ID_COL + "=?", new String[] { String.valueOf(item.getId()) });
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		return result;
	}

	public synchronized int deleteAll() {
		int result = 0;
		try {
			// A null where clause removes every row of the table.
			result = mDb.delete(ITEM_TABLE_NAME, null, null);
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}
		return result;
	}

	/**
	 * The cursor must already sit on a row and is not moved here; any download_flg above zero maps
	 * to true.
	 */
	private Item itemFromCursor(Cursor cursor) {
		Item item = new Item();
		int index = 0;
		item.setId(cursor.getInt(index++));
		item.setStageId(cursor.getInt(index++));
		item.setItemId(cursor.getInt(index++));
		item.setFileName(cursor.getString(index++));
		item.setUrl(cursor.getString(index++));
		item.setX(cursor.getInt(index++));
		item.setY(cursor.getInt(index++));
		item.setZ(cursor.getInt(index++));
		item.setTitleJa(cursor.getString(index++));
		item.setTitleEn(cursor.getString(index++));
		item.setTitleZh(cursor.getString(index++));
		item.setTitleKo(cursor.getString(index++));
		item.setUpdateTimestamp(cursor.getString(index++));
		item.setClearFlag(cursor.getInt(index++));
		item.setCurrentFlag(cursor.getInt(index++));
		item.setDownloaded(cursor.getInt(index++) > 0);
		item.setItemOrder(cursor.getInt(index++));
		return item;
	}

	/**
	 * Walks from the first row getCount times, leaving the cursor past the last row; a null or
	 * empty cursor gives an empty list.
	 */
	private List<Item> itemsFromCursor(Cursor cursor) {
		List<Item> items = new ArrayList<Item>();
		if (cursor != null && cursor.moveToFirst()) {
			int count = cursor.getCount();
			for (int i=0; i<count; i++) {
				items.add(itemFromCursor(cursor));
				cursor.moveToNext();
			}
		}
		return items;
	}

	/**
	 * replace inserts the row or, when the _id already exists, replaces it, so every column must
	 * be supplied and the NOT NULL text columns need non-null values. The long row id it returns
	 * is cast to int; a thrown exception is logged and gives 0.
	 */
	private int update(Item item) {
		int result = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(ID_COL, item.getId());
			values.put(STAGE_ID_COL, item.getStageId());
			values.put(ITEM_ID_COL, item.getItemId());
			values.put(FILE_NAME_COL, item.getFileName());
			values.put(URL_COL, item.getUrl());
			values.put(X_COL, item.getX());
			values.put(Y_COL, item.getY());
			values.put(Z_COL, item.getZ());
			values.put(TITLE_JA_COL, item.getTitleJa());
			values.put(TITLE_EN_COL, item.getTitleEn());
			values.put(TITLE_ZH_COL, item.getTitleZh());
			values.put(TITLE_KO_COL, item.getTitleKo());
			values.put(UPDATE_TIMESTAMP_COL, item.getUpdateTimestamp());
			values.put(CLEAR_FLG_COL, item.getClearFlag());
			values.put(CURRENT_FLG_COL, item.getCurrentFlag());
			values.put(DOWNLOAD_FLG_COL, item.isDownloaded() ? 1 : 0);
			values.put(ITEM_ORDER_COL, item.getItemOrder());

			return ((int) mDb.replace(ITEM_TABLE_NAME, null, values));
		}
		catch (Exception e) {
			Log.w(TAG, e);
			return result;
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and recreates it empty, so every stored item and
			// flag is lost.
			if (newVersion != oldVersion) {
				Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
				db.execSQL("DROP TABLE IF EXISTS " + ITEM_TABLE_NAME);
				createTable(db);
			}
		}
		/**
		 * IF NOT EXISTS keeps this harmless when the table is already there, and _id as INTEGER
		 * PRIMARY KEY is the key that replace matches on.
		 */
		private void createTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + ITEM_TABLE_NAME + " (";
			sql += ID_COL + " INTEGER NOT NULL PRIMARY KEY, ";
			sql += STAGE_ID_COL + " INTEGER NOT NULL, ";
			sql += ITEM_ID_COL + " INTEGER NOT NULL, ";
			sql += FILE_NAME_COL + " TEXT NOT NULL, ";
			sql += URL_COL + " TEXT NOT NULL, ";
			sql += X_COL + " INTEGER NOT NULL, ";
			sql += Y_COL + " INTEGER NOT NULL, ";
			sql += Z_COL + " INTEGER NOT NULL, ";
			sql += TITLE_JA_COL + " TEXT NOT NULL, ";
			sql += TITLE_EN_COL + " TEXT NOT NULL, ";
			sql += TITLE_ZH_COL + " TEXT NOT NULL, ";
			sql += TITLE_KO_COL + " TEXT NOT NULL, ";
			sql += UPDATE_TIMESTAMP_COL + " TEXT NOT NULL, ";
			sql += CLEAR_FLG_COL + " INTEGER NOT NULL, ";
			sql += CURRENT_FLG_COL + " INTEGER NOT NULL, ";
			sql += DOWNLOAD_FLG_COL + " INTEGER NOT NULL, ";
			sql += ITEM_ORDER_COL + " INTEGER NOT NULL);";
			db.execSQL(sql);
		}
	}

}
