/*
 * One row of item data, filled by ListDownloader and the database. Rows with a negative itemId are
 * stages, and the rest are characters placed by x and y. Equality and hash use only id, so copies
 * of one row match in lists and sets. getLocalizedTitle picks a title by the device language.
 */
package jp.co.telladex.foundyou.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * item_dataテーブルの1行.<br>
 * item_idが負の行はステージ, それ以外はステージ内のキャラクター.<br>
 * 同じ行を別々に読み込んだインスタンスも等しくなるよう, _idで比較する.<br>
 */
public class Item implements Serializable {
	/**
	 * Fixed so the serialized form stays readable as long as the value is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The row key; equals and hashCode use nothing else.
	 */
	private int id;
	private int stageId;
	private int itemId;
	private String fileName;
	private String url;
	private int x;
	private int y;
	private int z;
	private String titleJa;
	private String titleEn;
	private String titleZh;
	private String titleKo;
	private String updateTimestamp;
	// -1は未プレイ(未選択)
	private int clearFlag = -1;
	private int currentFlag = -1;
	/**
	 * ListDownloader sets it true only when the stored row was downloaded and its update timestamp
	 * is unchanged.
	 */
	private boolean downloaded;
	private int itemOrder;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getStageId() {
		return stageId;
	}

	public void setStageId(int stageId) {
		this.stageId = stageId;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getZ() {
		return z;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public String getTitleJa() {
		return titleJa;
	}

	public void setTitleJa(String titleJa) {
		this.titleJa = titleJa;
	}

	public String getTitleEn() {
		return titleEn;
	}

	public void setTitleEn(String titleEn) {
		this.titleEn = titleEn;
	}

	public String getTitleZh() {
		return titleZh;
	}

	public void setTitleZh(String titleZh) {
		this.titleZh = titleZh;
	}

	public String getTitleKo() {
		return titleKo;
	}

	public void setTitleKo(String titleKo) {
		this.titleKo = titleKo;
	}

	public String getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(String updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public int getClearFlag() {
		return clearFlag;
	}

	public void setClearFlag(int clearFlag) {
		this.clearFlag = clearFlag;
	}

	public int getCurrentFlag() {
		return currentFlag;
	}

	public void setCurrentFlag(int currentFlag) {
		this.currentFlag = currentFlag;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public int getItemOrder() {
		return itemOrder;
	}

	public void setItemOrder(int itemOrder) {
		this.itemOrder = itemOrder;
	}

	/**
	 * 端末の言語のタイトルを返す. 日本語, 中国語, 韓国語以外は英語.
	 */
	public String getLocalizedTitle() {
		// Only the language code is compared, so zh-CN and zh-TW both give titleZh, while fr or an
		// empty code gives titleEn.
		String language = Locale.getDefault().getLanguage();
		if (language.equals(Locale.JAPANESE.getLanguage())) {
			return titleJa;
		} else if (language.equals(Locale.CHINESE.getLanguage())) {
			return titleZh;
		} else if (language.equals(Locale.KOREAN.getLanguage())) {
			return titleKo;
		}
		return titleEn;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also makes null return false; two items with the same id are equal even if
		// every other field differs.
		return o instanceof Item && ((Item) o).id == id;
	}

	@Override
	public int hashCode() {
		// Equal ids give equal hashes, as HashSet and HashMap require.
		return id;
	}
}
