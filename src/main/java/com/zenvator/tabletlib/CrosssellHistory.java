/*
 * Lists the messages the cross-sell bar has shown, kept in the static historyList. When the user
 * taps one, it returns that entry's action and keyword to the caller as RESULT_OK extras and
 * closes. The list is trimmed to its last 100 entries when this screen is created.
 */
package com.zenvator.tabletlib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvator.config.Constants;
import com.zenvator.unit.CrossSellEntity;
import com.zenvator.unit.Device;

import java.util.ArrayList;
import java.util.List;

public class CrosssellHistory extends BaseActivity {

    private static final String classTag = "Activity";

    ListView listView = null;
    private static final int MAX_HISTORY_NUM = 100;
    /**
     * The CrossSellBar ticker appends each message it shows; the list grows until this screen
     * trims it.
     */
    public static List<CrossSellEntity> historyList = new ArrayList<CrossSellEntity>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Device.init(this, false);
        if (Constants.keepLog) {
            Log.v(Constants.logTag, classTag + ": onCreate()");
        }

        // Must come before setContentView, as Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.crosssell_history);

        listView = this.findViewById(R.id.crosssell_history_list);

        // Drops the oldest entries from the front: 130 stored entries lose the first 30.
        while (historyList.size() > MAX_HISTORY_NUM)
            historyList.remove(0);

        // Built in the same order as historyList, so an entry's index in historyStrList also indexes historyList.
        for (CrossSellEntity crosssellEntity : historyList) {
            historyStrList.add(crosssellEntity.getCrossSellMessage());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, historyStrList);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The text filter can make the shown position differ from the list index, so the
                // clicked string is mapped back to its index in historyStrList, which lines up
                // with historyList.
                CrossSellEntity crosssellEntity = historyList.get(indexOfShown(parent.getItemAtPosition(position)));
                Intent intent = new Intent();
                intent.putExtra("ACTION", crosssellEntity.getCrossSellAction());
                intent.putExtra("KEYWORD", crosssellEntity.getCrossSellKeyword());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private int indexOfShown(Object item) {
        for (int i = 0; i < historyStrList.size(); i++) {
            // Identity is tried first so that, among several equal messages, the exact string
            // shown is found; indexOf by equality is the fallback.
            if (historyStrList.get(i) == item) {
                return i;
            }
        }
        return historyStrList.indexOf(item);
    }

    /**
     * An instance field, initialised at construction, before onCreate fills it.
     */
    private List<String> historyStrList = new ArrayList<String>();
}
