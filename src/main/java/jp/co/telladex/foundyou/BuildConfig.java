package jp.co.telladex.foundyou;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
