package com.quavotia.print_image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.print.PrintHelper;

import java.io.File;

public class PrintActivity extends Activity implements PrintHelper.OnPrintFinishCallback {

	/**
	 * Static so print() can hand the job name and image path to the new activity instance; they
	 * last only as long as this process.
	 */
	private static String sName = null;
	private static String sPathImage = null;

	public static void print(Activity activity, String name, String path) {
		// Stored before the null check, so a call with a null argument also clears any earlier
		// values.
		sName = name;
		sPathImage = path;
		if (sName == null || sPathImage == null) {
			return;
		}
		Intent i = new Intent(activity, PrintActivity.class);
		activity.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// recreated: the first instance's print job runs on, or was lost with the process
			finish();
			return;
		}
		PrintHelper photoPrinter = new PrintHelper(this);
		photoPrinter.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
		photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
		Bitmap bitmap = BitmapFactory.decodeFile(sPathImage);
		photoPrinter.printBitmap(sName, bitmap, this);
	}

	@Override
	public void onFinish() {
		// The image file is only needed for the print job, remove it afterwards
		File f = new File(sPathImage);
		f.delete();
		sName = null;
		sPathImage = null;
		finish();
	}

}
