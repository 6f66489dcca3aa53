/*
 * Builds a settings table with one row per option (rotation, display mode and page-flip
 * direction), each row having previous and next arrows whose tag holds the row index. prevChoice
 * and nextChoice read that index and step the matching value in Env. saveSettings then wraps the
 * value into range, writes it to SharedPreferences, redraws the row through setTR and marks the
 * change on a static Intent. onBackPressed returns that Intent as the result and sets Env.reset,
 * so the next onCreate starts with an empty Intent. In plugPDFMode only the first two rows are
 * built.
 */
package com.zenvator.imgviewer.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.config.Env;
import com.zenvator.imgviewer.unit.Device;

public class Settings extends Activity{
	
	static final String classTag = "Settings";
	/**
	 * Being static, this outlives one activity instance: onCreate reuses it unless Env.reset is
	 * set, so extras collected before the activity is recreated are kept.
	 */
	static Intent intent = null;
	
	TextView tapDesc;
	ImageView tapLarge;
	
	/**
	 * Large illustration and description placed under the flip-mode row; onCreate creates them
	 * hidden, and saveSettings(2) makes them visible.
	 */
	TextView flipmodeDesc;
	ImageView flipmodeLarge;
	
	/**
	 * Row views indexed by setting; the index matches the tag on each row's arrows and the switch
	 * cases in setTR, prevChoice, nextChoice and saveSettings.
	 */
	TableRow[] trList = new TableRow[5];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("ImageViewer", classTag + ": onCreate");
		super.onCreate(savedInstanceState);
		// onBackPressed sets Env.reset, so the first onCreate after Back drops the earlier result
		// Intent; the null check covers the first launch in the process.
		if(Env.reset) {
			intent = new Intent();
			Env.reset=false;
		}
		if(intent==null)
			intent = new Intent();
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imgviewer_settings);
		
        LayoutInflater mInflater = LayoutInflater.from(this);
        TableLayout settings_table = (TableLayout)findViewById(R.id.settings_table);
        
        // Clears the table so only the rows built by the loop below are shown.
        settings_table.removeAllViews();
        
        int totalRows;
        
        // With plugPDFMode, row 2 (flip mode) and its extra views are never created, so
        // flipmodeLarge and flipmodeDesc stay null; no arrow then carries tag 2, so saveSettings
        // never reaches case 2.
        if (Env.plugPDFMode) {
        	totalRows = 2;
        } else {
        	totalRows = 3;
        }
        
	    for (int i=0; i<totalRows; i++) {
	        // The holder is stored as the row's tag, so setTR can reach the title, choice text and
	        // icon without searching the row again.
	        ViewHolder holder = new ViewHolder();
	        trList[i] = (TableRow) mInflater.inflate(R.layout.imgviewer_adapter_setting, null);
	        holder.title = (TextView) trList[i].findViewById(R.id.title);
	        holder.choice = (TextView) trList[i].findViewById(R.id.choice);
	        holder.choice_s = (ImageView) trList[i].findViewById(R.id.choice_s);
	        trList[i].setTag(holder);
	        ImageView prev = (ImageView) trList[i].findViewById(R.id.prev);
	        ImageView next = (ImageView) trList[i].findViewById(R.id.next);
	        // The arrows carry the row index, which prevChoice and nextChoice unbox to pick the
	        // setting to change.
	        prev.setTag(Integer.valueOf(i));
	        next.setTag(Integer.valueOf(i));
			
			// On large-screen tablets, uses bigger text and at least 50-pixel touch targets; the
			// flip-mode extras repeat the same check.
			if(Device.isLargeScreen() && Device.isTablet(this)) {
		        holder.title.setTextSize(30.0F);
				holder.choice.setTextSize(30.0F);
				holder.choice_s.setMinimumWidth(50);
				holder.choice_s.setMinimumHeight(50);
				prev.setMinimumWidth(50);
				prev.setMinimumHeight(50);
				next.setMinimumWidth(50);
				next.setMinimumHeight(50);
			}
			
			settings_table.addView(trList[i]);
			
			if(i==1) {
				// Row 1 (single or double display) is hidden unless Device.isHoneycomb() is true;
				// INVISIBLE keeps its space in the table, unlike GONE.
				if(!Device.isHoneycomb()) trList[1].setVisibility(View.INVISIBLE);
			} else if(i==2) {
				// Added to the table right after row 2, so the illustration and description appear
				// beneath the flip-mode row; both start GONE.
				flipmodeLarge=new ImageView(this);
				flipmodeLarge.setVisibility(View.GONE);
				flipmodeDesc=new TextView(this);
				flipmodeDesc.setGravity(Gravity.CENTER_HORIZONTAL);
				flipmodeDesc.setPadding(10, 0, 10, 10);
				flipmodeDesc.setVisibility(View.GONE);
				flipmodeDesc.setTextColor(getResources().getColor(R.color.black00));
				settings_table.addView(flipmodeLarge);
				settings_table.addView(flipmodeDesc);
				
				if(Device.isLargeScreen() && Device.isTablet(this)) {
					flipmodeDesc.setTextSize(30.0F);
					flipmodeLarge.setMinimumWidth(50);
					flipmodeLarge.setMinimumHeight(50);
				}
			} else if(i==3) {
				flipmodeLarge=new ImageView(this);
				flipmodeLarge.setVisibility(View.GONE);
				flipmodeDesc=new TextView(this);
				flipmodeDesc.setGravity(Gravity.CENTER_HORIZONTAL);
				flipmodeDesc.setPadding(10, 0, 10, 10);
				flipmodeDesc.setVisibility(View.GONE);
				settings_table.addView(flipmodeLarge);
				settings_table.addView(flipmodeDesc);
				
				if(Device.isLargeScreen() && Device.isTablet(this)) {
					flipmodeDesc.setTextSize(30.0F);
					flipmodeLarge.setMinimumWidth(50);
					flipmodeLarge.setMinimumHeight(50);
				}
			}
			// For row 2, setTR also fills the flip-mode illustration and description, so they must
			// exist before this call.
			setTR(i);
	    }
	}
	
	/**
	 * Fills row i from the current Env values: s_rotate 0 is free, 1 is landscape and any other
	 * value is portrait; s_display 0 is single and anything else is double; s_flipmode 0 to 3
	 * selects left, right, up or down, and any other value leaves the row as it was.
	 */
	public void setTR(int i) {
		ViewHolder holder = (ViewHolder) trList[i].getTag();
		switch (i) {
			case 0:
				holder.title.setText(R.string.settings_rotate);
				if (Env.s_rotate==0) {
					holder.choice.setText(R.string.settings_rotate_free);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_rotate_free);
				} else if (Env.s_rotate==1) {
					holder.choice.setText(R.string.settings_rotate_landscape);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_rotate_landscape);
				} else {
					holder.choice.setText(R.string.settings_rotate_portrait);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_rotate_portrait);
				}
				break;
			case 1:
				holder.title.setText(R.string.settings_display);
				if (Env.s_display==0) {
					holder.choice.setText(R.string.settings_display_single);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_display_single);
				} else {
					holder.choice.setText(R.string.settings_display_double);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_display_double);
				}
				break;
			case 2:
				holder.title.setText(R.string.settings_flipmode);
				if (Env.s_flipmode==0) {
					holder.choice.setText(R.string.settings_flipmode_l);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_flipmode_l);
					flipmodeLarge.setImageResource(R.drawable.viewer_settings_flipmode_l_large);
					flipmodeDesc.setText(R.string.settings_flipmode_l_desc);
				} else
				if (Env.s_flipmode==1) {
					holder.choice.setText(R.string.settings_flipmode_r);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_flipmode_r);
					flipmodeLarge.setImageResource(R.drawable.viewer_settings_flipmode_r_large);
					flipmodeDesc.setText(R.string.settings_flipmode_r_desc);
				} else
				if (Env.s_flipmode==2) {
					holder.choice.setText(R.string.settings_flipmode_u);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_flipmode_u);
					flipmodeLarge.setImageResource(R.drawable.viewer_settings_flipmode_u_large);
					flipmodeDesc.setText(R.string.settings_flipmode_u_desc);
				} else
				if (Env.s_flipmode==3) {
					holder.choice.setText(R.string.settings_flipmode_d);
					holder.choice_s.setImageResource(R.drawable.viewer_settings_flipmode_d);
					flipmodeLarge.setImageResource(R.drawable.viewer_settings_flipmode_d_large);
					flipmodeDesc.setText(R.string.settings_flipmode_d_desc);
				}
				break;
			default:
				break;
		}
	}
	
    /**
     * Decrements without a bound and lets saveSettings wrap the result, e.g. s_rotate 0 becomes
     * -1, then (-1+3)%3 = 2, which is portrait.
     */
    public void prevChoice(View v) {
	    int i = ((Integer)v.getTag()).intValue();
        switch (i) {
        	case 0:
        		Env.s_rotate--;break;
        	case 1:
        		Env.s_display--;break;
        	case 2:
        		Env.s_flipmode--;break;
        	default:
        		break;
        }
        saveSettings(i);
    }
    
    /**
     * Increments without a bound and lets saveSettings wrap the result, e.g. s_rotate 2 becomes 3,
     * then (3+3)%3 = 0, which is free.
     */
    public void nextChoice(View v) {
	    int i = ((Integer)v.getTag()).intValue();
        switch (i) {
        	case 0:
        		Env.s_rotate++;break;
        	case 1:
        		Env.s_display++;break;
        	case 2:
        		Env.s_flipmode++;break;
        	default:
        		break;
        }
        saveSettings(i);
    }
    
    /**
     * The modulus is added before % because Java's % keeps the sign of the left operand, so a
     * value one step below 0 wraps to the top. commit() writes synchronously before the row is
     * redrawn.
     */
    public void saveSettings(int i) {
    	SharedPreferences settings = getSharedPreferences("24reader", MODE_PRIVATE);
        switch (i) {
        	case 0:
        		Env.s_rotate = (Env.s_rotate+3) % 3;
        		settings.edit().putInt("rotate",Env.s_rotate).commit();
        		break;
        	case 1:
        		// Display toggles between 0 and 1, e.g. 1 steps to 2, then (2+2)%2 = 0.
        		Env.s_display = (Env.s_display+2) % 2;
        		settings.edit().putInt("display",Env.s_display).commit();
        		break;
        	case 2:
        		// With modulus 2, stepping in either direction alternates flip mode between 0 and
        		// 1.
        		Env.s_flipmode = (Env.s_flipmode+2) % 2;
        		settings.edit().putInt("flipmode",Env.s_flipmode).commit();
        		flipmodeLarge.setVisibility(View.VISIBLE);
        		flipmodeDesc.setVisibility(View.VISIBLE);
        		break;
        	default:
        		break;
        }
        setTR(i);
        // Marks setting i as changed for the caller; changing the same setting again just rewrites
        // the same extra.
        intent.putExtra("settings"+i,true);
    }
    
    @Override
    public void onBackPressed() {
    	// Returns every "settings"+i flag gathered so far with RESULT_OK; Env.reset makes the next
    	// Settings screen start with an empty Intent.
    	setResult(Activity.RESULT_OK, intent);
    	Env.reset=true;
    	finish();
    }
    
    /**
     * View references for one settings row, kept in that row's tag.
     */
    static class ViewHolder {
        TextView title;
        TextView choice;
		ImageView choice_s;
    }
}
