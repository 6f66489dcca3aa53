/*
 * Shows the about screen with the support hotline, the support email and the app version. Tapping
 * the hotline opens the dialler, and tapping the email opens a mail composer. All values come from
 * the shared Constants, so the screen shows whatever Loading configured.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenvator.config.Constants;
import com.zenvator.unit.Device;

public class AboutUs extends BaseActivity implements View.OnClickListener {
	private static final String classTag = AboutUs.class.getSimpleName();
	
	TextView tel,mail,version;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Device is initialised here, before its version getters are used below.
		Device.init(this, false);

		if(Constants.keepLog)Log.v(Constants.logTag, "AboutUs: onCreate()");

		// The title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.aboutus);
		
		tel 	 = (TextView) findViewById(R.id.aboutus_hotline);
		mail 	 = (TextView) findViewById(R.id.aboutus_email);
		version  = (TextView) findViewById(R.id.aboutus_version);
		
		tel.setText(Constants.hotline);
		mail.setText(Constants.email);
		// Shows the version as name # code, for example 2.1 # 35.
		version.setText(Device.getVerName()+" # "+Device.getVerCode());
		
		tel.setOnClickListener(this);
		mail.setOnClickListener(this);
		version.setOnClickListener(this);

		// The development marker line is shown only when the API address contains the word
		// development.
		if(Constants.baseAPI.contains("development")){
			TextView dev_line = (TextView) this.findViewById(R.id.dev_line);

			dev_line.setVisibility(View.VISIBLE);
		}

		// If no hotline is configured, the whole hotline row is hidden, not just its text.
		if(Constants.hotline == null || Constants.hotline.length() == 0){
			((TableRow)findViewById(R.id.aboutus_hotline_row)).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if(Constants.keepLog)Log.v(Constants.logTag, "AboutUs: onClick()");

		// Views are matched by identity against the fields assigned in onCreate.
		if(v == tel){
			// ACTION_DIAL only fills in the number; the user still places the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Constants.hotline)));
		}else if(v == mail){
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.email)));
		}else if(v == version){

		}
	}
}
