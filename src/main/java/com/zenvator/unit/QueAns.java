/*
 * Pairs a question with an answer. The Context constructor builds placeholder entries from string
 * resources, choosing the entry by the que argument.
 */
package com.zenvator.unit;

import android.content.Context;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;

public class QueAns {
	public String que;
	public String ans;
	public String faqID;
	public QueAns(){};
	/**
	 * que must be non-null, since equals is called on it. Any other text becomes the question with
	 * a reload answer, and faqID is always Constants.LOADING.
	 */
	public QueAns(Context context,String que){
		this.faqID=Constants.LOADING;
		if(que.equals(Constants.LOADING)){
			this.que=context.getString(R.string.network_loading_body);
			this.ans=context.getString(R.string.network_loading_title);
		}else if(que.equals("USERID")){
			this.que=context.getString(R.string.account_userid_que);
	        this.ans=User.getUserID();
		}else{
			this.que=que;
			this.ans=context.getString(R.string.network_reload);
		}
	}
}
