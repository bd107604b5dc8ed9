package jp.co.telladex.foundyou.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageFiles {

	public static Bitmap bitmapByName(String imageFileName, Context context) {
		File imageFile = new File(context.getFilesDir(), imageFileName);
		Bitmap bmp = BitmapFactory.decodeFile(imageFile.getPath());
		// Files in the app's private storage take precedence; the asset of the same name is read
		// only when that decode yields null.
		if (bmp == null) {
			try {
				InputStream is = context.getAssets().open(imageFileName);
				bmp = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				Log.w("ImageFiles", e);
			}
		}
		// Null when neither the file nor the asset decodes.
		return bmp;
	}

	/*******************************************************************
	 * ファイルまたはアセットからBitmap読み込みしリサイズしたBitmap生成
	 * 
	 * @param context
	 *            コンテキスト
	 * @param imageString
	 *            画像ファイル名
	 * @param newWidth
	 *            リサイズ後の幅
	 * @param newHeight
	 *            リサイズ後の高さ
	 * @return resize後のBitmap
	 *******************************************************************/
	public static Bitmap createThumbBitmap(Context context, String imageString, int newWidth, int newHeight) {
		// 元画像読み込み
		Bitmap bitmapOrg = bitmapByName(imageString, context);
		// A null from bitmapByName fails here, so callers need an existing image name.
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		// 縮小率の計算
		float scaleWidth = (float) newWidth / width;
		// Width and height scale independently, so aspect ratio is not kept: a 200x100 image at
		// 50x50 scales by 0.25 and 0.5.
		float scaleHeight = (float) newHeight / height;

		// 画像の縮小
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// 縮小画像の生成
		Bitmap newBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
		// The source is recycled after copying. A scale of 1 returns the source itself, which is
		// then the caller's.
		if (newBitmap != bitmapOrg) {
			bitmapOrg.recycle();
		}

		return newBitmap;
	}
}
