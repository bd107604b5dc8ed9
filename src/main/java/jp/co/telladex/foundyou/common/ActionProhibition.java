/*
 * Blocks repeated actions from one class. Each isProhibit call records the caller's class name,
 * and the next call from that same class returns true until a null caller or resetProhibit clears
 * it.
 */
package jp.co.telladex.foundyou.common;

/**
 * 一貫性のないAndroidのUIイベントのChatteringを防ぐユーティリティ.
 * 本クラス内の{@code isProhibit}で特定のActivityからの応答を禁止する.
 */
public class ActionProhibition {

	// 直前に呼び出したオブジェクトのクラス名
	private static String prohibitClass;

	/**
	 * 呼び出し元のオブジェクトからの操作が禁止されているかを返す.
	 * さらに次回以降は同じクラスのオブジェクトからの呼び出しを禁止する.
	 * @param caller - 呼び出し元のActivityやDialogオブジェクト.
	 * nullを渡すと禁止状態を解除する.
	 * @return 禁止されている場合はtrue, 禁止されていない場合はfalse
	 */
	public static synchronized boolean isProhibit(Object caller) {
		boolean isProhibit = caller != null
				&& prohibitClass != null
				&& caller.getClass().getName().equals(prohibitClass);

		// The class is recorded on every call, so calls that alternate between two classes are
		// never blocked.
		if(caller != null) {
			prohibitClass = caller.getClass().getName();
		} else {
			prohibitClass = null;
		}
		return isProhibit;
	}

	public static void resetProhibit() {
		prohibitClass = null;
	}
}
