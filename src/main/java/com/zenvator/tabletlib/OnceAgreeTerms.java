/*
 * Terms-acceptance screen whose layout has two checkbox and link pairs. It hides both pairs, then
 * shows one pair per entry of Constants.onceAgreeTerms, with the term's name filled into both
 * texts. Each link opens its URL in an external app. agree() requires every visible checkbox to be
 * checked before calling Env.setOnceAgreeTerms and finishing, while cancel() asks for confirmation
 * and then ends the process. Back is swallowed, so only these two buttons leave the screen.
 */
package com.zenvator.tabletlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvator.config.Constants;
import com.zenvator.unit.Device;
import com.zenvator.utilities.Env;

import java.util.ArrayList;
import java.util.List;

public class OnceAgreeTerms extends Activity{
	private static final String classTag = "OnceAgreeTerms"; 
		
	private TextView title;
	/**
	 * Parallel to agreeTermsLinkList: index i holds the checkbox and link for term i.
	 */
	List<CheckBox> agreeTermsList = new ArrayList<CheckBox>();
	List<TextView> agreeTermsLinkList = new ArrayList<TextView>();
	private CheckBox agreeTerms1;
	private CheckBox agreeTerms2;
	private TextView agreeTermsLink1;
	private TextView agreeTermsLink2;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Device.init(this, false);
		if(Constants.keepLog) Log.v(Constants.logTag, classTag + ": onCreate()");
		
		setContentView(R.layout.once_agree_terms);
		title = (TextView) findViewById(R.id.title);
		agreeTerms1 = (CheckBox) findViewById(R.id.agree_terms1);
		agreeTerms2 = (CheckBox) findViewById(R.id.agree_terms2);
		agreeTermsList.add(agreeTerms1);
		agreeTermsList.add(agreeTerms2);
		agreeTermsLink1 = (TextView) findViewById(R.id.agree_terms_link1);
		agreeTermsLink2 = (TextView) findViewById(R.id.agree_terms_link2);
		agreeTermsLinkList.add(agreeTermsLink1);
		agreeTermsLinkList.add(agreeTermsLink2);
		
		// Hiding both pairs first means any slot without a configured term stays hidden.
		for(int i = 0; i < agreeTermsList.size(); i++) {
			agreeTermsList.get(i).setVisibility(View.GONE);
			agreeTermsLinkList.get(i).setVisibility(View.GONE);
		}
		
		// Constants.onceAgreeTerms may have at most two entries, because there are two slots.
		// Constants.onceAgreeTermsLink needs at least as many entries, or get(i) throws.
		for(int i = 0; i < Constants.onceAgreeTerms.size(); i++) {
			String name = Constants.onceAgreeTerms.get(i);
			// Declared final so the click listener below can capture the URL for this term.
			final String link = Constants.onceAgreeTermsLink.get(i);
			CheckBox agreeTerms = agreeTermsList.get(i);
			TextView agreeTermsLink = agreeTermsLinkList.get(i);
			// "XXX" in the string resources is replaced by the term's name.
			agreeTerms.setText(getString(R.string.agree_once_agree_text).replace("XXX", name));
			agreeTermsLink.setText(getString(R.string.agree_once_terms_text).replace("XXX", name));
			agreeTerms.setVisibility(View.VISIBLE);
			agreeTermsLink.setVisibility(View.VISIBLE);
			
			agreeTermsLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context ctx = getApplicationContext();
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(link));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(ctx, "Browser not found.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		// A positive resource ID puts that logo left of the title; 0 or less leaves the title
		// plain.
		if(Constants.termsLogoID > 0) title.setCompoundDrawablesWithIntrinsicBounds(Constants.termsLogoID, 0, 0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing, so the screen cannot be skipped.
		return;
	}
	
	/** Stores the agreement and closes once every visible term is checked. */
	public void agree(View v) {
		for(int i = 0; i < agreeTermsList.size(); i++) {
			CheckBox agreeTerms = agreeTermsList.get(i);
			// Hidden checkboxes are skipped, so with one configured term only the first must be
			// checked. The first unchecked visible box shows the dialog and stops without storing
			// anything.
			if(!agreeTerms.isChecked() && agreeTerms.getVisibility() == View.VISIBLE) {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.agree_once_title_text);
				b.setMessage(R.string.agree_once_agree_to_cont);
				b.setPositiveButton(getString(R.string.button_ok), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				b.show();
				return;
			}
		}
		// Records the outcome with false before closing, and only after every visible box passed
		// the check above.
		Env.setOnceAgreeTerms(this, false);
		finish();
	}
	
	public void cancel(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.agree_once_title_text);
		b.setMessage(R.string.agree_once_disagree);
		b.setPositiveButton(getString(R.string.button_ok), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ends the whole process, not just this activity.
						System.exit(0);
					}
				});
        b.setNegativeButton(getString(R.string.button_cancel), 
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    				}
    			});
		b.show();
	}

}
