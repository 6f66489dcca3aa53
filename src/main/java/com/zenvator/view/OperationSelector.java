/*
 * A RelativeLayout that inflates the operator_selector layout into itself and keeps the context it
 * was built with; it adds no behaviour beyond that.
 */
package com.zenvator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zenvator.tabletlib.BaseActivity;
import com.zenvator.tabletlib.R;

public class OperationSelector extends RelativeLayout {
    
    private static final String classTag = "com.zenvator.view.OperationSelector";
    Context mContext;
    BaseActivity mActivity;
    
    public OperationSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Passing true attaches the inflated views directly as children of this layout.
        LayoutInflater.from(context).inflate(R.layout.operator_selector, this, true);
        if (isInEditMode()) {
            return;
        }
        
    }
    
}
