/*
 * Static screen metrics and app settings shared by all screens; initialize must run before any
 * view reads the sizes, or they are still 0.
 */
package jp.co.telladex.foundyou.common;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 全画面で共有する値.<br>
 * 画面サイズは{@code initialize}で読み取る.<br>
 */
public class Globals {
	/** 画面の幅(pix) */
	public static int displayWidth;
	/** 画面の高さ(pix) */
	public static int displayHeight;
	/**
	 * Pixels per dp; for example, 2.0 turns the 50 dp banner into 100 px.
	 */
	public static float density;

	/** AdMobのバナーの高さ(dp) */
	public static final int adMobHeight = 50;

	/** nendの広告を出す場合true, AdMobを出す場合false */
	public static boolean isNendActive = false;

	/** ステージ一覧(list.json)のURL */
	public static String listUrl = "http://localhost:8080/list.json";

	public static void initialize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		density = metrics.density;
	}
}
