/*
 * Opens an external barcode scanner in QR mode as soon as it is created. A returned scan with the
 * expected prefix is opened as a VIEW Uri; any other text gets a generic error toast. If the
 * scanner package is missing, a toast is shown and the activity closes.
 */
package com.zenvator.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;

public class ScanQR extends Activity {
	
	private static final String classTag = "ScanQR";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Constants.keepLog)
	        Log.v(Constants.logTag, "ScanQR: onCreate()");
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so this acts
			// as a presence check before the package-bound intent.
			getPackageManager().getPackageInfo("com.google.zxing.client.android", 0);
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		    intent.setPackage("com.google.zxing.client.android");
		    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		    intent.putExtra("PROMPT_MESSAGE", "Focus on 24Reader barcode!");
		    // A display time of zero asks the scanner to return its result right away.
		    intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
		    startActivityForResult(intent, 0);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(getApplicationContext(), "Barcode scanner not installed", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Constants.keepLog)
	        Log.v(Constants.logTag, "ScanQR: onActivityResult() @ " + resultCode);
        // Request code 0 matches the startActivityForResult call in onCreate.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                Log.e(Constants.logTag, contents);
                if (contents.startsWith("reader24")) {
                    Intent sIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(contents));
                    startActivity(sIntent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_general, Toast.LENGTH_SHORT).show();
                }
            }
        }
    	// Runs for every result, including a cancelled scan.
    	finish();
    }
}
