package com.zenvator.utilities;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.zenvator.config.Constants;
import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;
import com.zenvator.view.TutorialTarget.MyTutorialTarget;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sequential tutorial support: each named sequence of tutorial items is shown one by one
 * with a showcase view.
 */
public class TutorialManager {
    //Constant and Variable
    private static TutorialManager _instance = null;
    private static String classTag = "TutorialManager";
    /**
     * Shared by every TutorialManager instance and keyed by sequence name. Loading, saving,
     * resetting and every manager see the same lists.
     */
    static Map<String, List<TutorialItem>> tutorialMap = new HashMap<String, List<TutorialItem>>();
    /**
     * Static, so at most one showcase is treated as visible across all managers. Another
     * showTutorial call returns false while it is set.
     */
    private static boolean showingTutorial = false;

    //For showcase view
    Activity mActivity;
    ShowcaseView sv;

    //Business Logic

    /**
     * Constructor, loads the saved tutorial state if it is not loaded yet
     */
    public TutorialManager() {
        // With forceLoad false, the file is read only while the shared map is empty. A second
        // manager keeps the in-memory progress.
        loadData(false);
    }

    /**
     * Init this class for showing the tutorial for parentActivity
     *
     * @param parentActivity The parent Activity
     */
    public void init(Activity parentActivity) {
        // Only the first activity is kept. Later calls with another activity leave the existing
        // view in place.
        if (mActivity == null) {
            mActivity = parentActivity;
            // One showcase view is built here and reused for every item. It starts hidden until
            // showTutorial targets an item.
            sv = new ShowcaseView.Builder(mActivity).blockAllTouches().setStyle(R.style.CustomShowcaseTheme2).withMaterialShowcase().build();
            sv.hideImmediate();
        }
    }

    /**
     * Add the tutorial item in the sequence to tutorial list
     *
     * @param playingTutorialName
     * @param tutorialSeq
     */
    public void addSequence(final String playingTutorialName, List<TutorialItem> tutorialSeq) {
        // A new name stores the list as given. A known name takes the new list, but each new item
        // first copies the finished flag of the old item with the same ID. Old items whose ID is
        // absent are dropped, and targets and texts come from the new list.
        if (TutorialManager.tutorialMap.get(playingTutorialName) == null) {
            TutorialManager.tutorialMap.put(playingTutorialName, tutorialSeq);
        } else {
            List<TutorialItem> curTutorialSeq = TutorialManager.tutorialMap.get(playingTutorialName);
            for (TutorialItem newItem : tutorialSeq) {
                for (TutorialItem existingItem : curTutorialSeq) {
                    if (existingItem.getTutorialID() == newItem.getTutorialID()) {
                        //Add the existing item finished state to newItem
                        newItem.setFinished(existingItem.isFinished());
                    }
                }
            }
            TutorialManager.tutorialMap.put(playingTutorialName, tutorialSeq);
        }
    }

    public boolean builtTutorial() {
        return sv != null;
    }

    /**
     * Call to show the tutorial in the sequence one by one, using the current TutorialManager class to control the controlling
     *
     * @param playingTutorialName
     * @param callback            The callback which will inform the caller when the whole sequence is finished
     * @return
     */
    public boolean showTutorial(final String playingTutorialName, TutorialManagerCallback callback) {
        // The counter always starts at 0. Items already finished are skipped rather than shown
        // again.
        MyEventListener myEventListener = new MyEventListener(0, playingTutorialName, callback);
        return showTutorial(playingTutorialName, callback, myEventListener);
    }

    /**
     * Call to show the tutorial in the tutorial sequence , this is a interal version which accept the member variable tutorialCounter
     *
     * @param playingTutorialName
     * @param callback            Call back for every tutorial finished and the whole user guide sequence is finished
     * @param myEventListener     The eventListener which control the whole sequence to switch
     * @return
     */
    private boolean showTutorial(final String playingTutorialName, TutorialManagerCallback callback, MyEventListener myEventListener) {
        //If currently no tutorial is being displayed and the builder is already good
        if (!TutorialManager.showingTutorial && sv != null) {

            List<TutorialItem> tutorialItemList = TutorialManager.tutorialMap.get(playingTutorialName);
            // An unknown name or a counter past the end both end the sequence. DidFinished is
            // reported even if no item was shown in this run.
            if (tutorialItemList == null || tutorialItemList.size() <= myEventListener.tutorialCounter) {
                //Role the counter when the user guide sequence is final
                myEventListener.tutorialCounter = 0;
                if (callback != null) {
                    callback.TutorialManagerDidFinished(playingTutorialName);
                }
                TutorialManager.showingTutorial = false;
                return false;
            } else {
                TutorialItem tutorialItem = tutorialItemList.get(myEventListener.tutorialCounter);
                // Finished items and MyTutorialTarget targets whose exist() is false are skipped
                // by recursing with the next index. Each skipped item adds one call depth.
                if (tutorialItem.isFinished() || (tutorialItem.getTargetView() instanceof MyTutorialTarget && !((MyTutorialTarget) tutorialItem.getTargetView()).exist())) {
                    myEventListener.tutorialCounter++;
                    return showTutorial(playingTutorialName, callback, myEventListener);
                } else {//Will show this item
                    sv.setTarget(tutorialItem.getTargetView());
                    sv.setContentTitle(tutorialItem.getContentTitle());
                    sv.setContentText(tutorialItem.getContentText());
                    // The listener must be set before show() so that onShowcaseViewShow reaches
                    // the listener for this sequence.
                    sv.setOnShowcaseEventListener(myEventListener);
                    sv.show();
                    TutorialManager.showingTutorial = true;
                    return true;
                }
            }

        }

        // Nothing is reported to the callback when a tutorial is already showing or init has not
        // built the view.
        return false;
    }

    /**
     * Indicate whether currently there is any tutorial is being played
     */
    public static boolean isShowingTutorial() {
        return TutorialManager.showingTutorial;
    }

    /**
     * Set the showing tutorial flag manually while some other tutoral related action is running
     *
     * @param showingTutorial
     */
    public static void setShowingTutorial(boolean showingTutorial) {
        TutorialManager.showingTutorial = showingTutorial;
    }

    /**
     * The empty map is also written to file, so all progress is lost. Sequences must be added
     * again before they can be shown.
     */
    public static void resetAllTutorial() {
        TutorialManager.tutorialMap.clear();
        saveData();
    }

    /**
     * Check whether every item of one tutorial sequence is finished
     *
     * @param playingTutorialName
     * @return
     */
    public boolean isTutorialFinished(final String playingTutorialName) {
        // An unknown or empty sequence counts as not finished.
        List<TutorialItem> tutorialItemList = TutorialManager.tutorialMap.get(playingTutorialName);

        if (tutorialItemList == null || tutorialItemList.size() == 0) {
            return false;
        }

        if (tutorialItemList != null && tutorialItemList.size() > 0) {
            for (TutorialItem tutorialItem : tutorialItemList) {
                if (!tutorialItem.isFinished()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    //TutorialManagerCallback

    /**
     * Call back interface for this TutorialManager class
     */
    public interface TutorialManagerCallback {
        /**
         * Called once the counter passes the end of the sequence.
         */
        public void TutorialManagerDidFinished(String playingSeqName);

        /**
         * Called after each item is hidden, with the index of that item.
         */
        public void TutorialManagerDidFinishedSeq(String playingSeqName, int tutorialCounter);

        /**
         * Called when an item's showcase appears, with its index.
         */
        public void TutorialManagerDidStartedSeq(String playingSeqName, int tutorialCounter);
    }

    //Inner class

    /**
     * Tutorial item Class (along with the dataset persistent stuff)
     */
    public static class TutorialItem {
        //<editor-fold desc="Constant and Variable">
        //Variable
        private int tutorialID = 0;//In one sequence of tutorial each item should have a unique key (use in saving and loading the data)
        /**
         * Not written by toJson, so items read back from file have no target until addSequence
         * supplies new ones.
         */
        private Target targetView;
        private String contentTitle = "";
        private String contentText = "";
        private boolean finished = false;
        //</editor-fold>

        //Business Logic
        public TutorialItem(int _tutorialID) {
            tutorialID = _tutorialID;
        }

        //<editor-fold desc="Getters and Setters">
        public int getTutorialID() {
            return tutorialID;
        }

        public void setTutorialID(int tutorialID) {
            this.tutorialID = tutorialID;
        }

        public Target getTargetView() {
            return targetView;
        }

        public void setTargetView(Target targetView) {
            this.targetView = targetView;
        }

        public String getContentTitle() {
            return contentTitle;
        }

        public void setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
        }

        public String getContentText() {
            return contentText;
        }

        public void setContentText(String contentText) {
            this.contentText = contentText;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
        //</editor-fold>

        public JSONObject toJson() {
            JSONObject target = new JSONObject();
            try {
                target.put("tutorialID", this.tutorialID);
                target.put("contentTitle", this.contentTitle);
                target.put("contentText", this.contentText);
                target.put("finished", this.finished);
            } catch (JSONException e) {

                android.util.Log.e(Constants.logTag, TutorialManager.classTag + " - " + e.getMessage(), e);
            }
            return target;
        }

        public String toJsonString() {
            JSONObject target = toJson();
            return target.toString();
        }

        /**
         * Only parses the text and does not fill this item. Returns null when the text is not
         * valid JSON.
         */
        public JSONObject fromJsonString(String sourceString) {
            JSONObject target = null;
            try {
                target = new JSONObject(sourceString);
            } catch (JSONException e) {

                android.util.Log.e(Constants.logTag, TutorialManager.classTag + " - " + e.getMessage(), e);
            }
            return target;
        }

        /**
         * Missing keys fall back to 0, "" and false. sourceJson must not be null.
         */
        public TutorialItem fromJsonString(JSONObject sourceJson) {
            this.tutorialID = sourceJson.optInt("tutorialID");
            this.contentTitle = sourceJson.optString("contentTitle");
            this.contentText = sourceJson.optString("contentText");
            this.finished = sourceJson.optBoolean("finished");
            return this;
        }
    }

    /**
     * Used for identifying the right sequence for the finished tutoral sequence
     */
    class MyEventListener implements OnShowcaseEventListener {

        /**
         * Index into the sequence list, shared by all recursive showTutorial calls of one run.
         */
        int tutorialCounter = 0;
        String playingTutorialName = "";
        TutorialManagerCallback callback;

        public MyEventListener(int curTutorialCounter, String playingSeqName, TutorialManagerCallback tutorialCallback) {
            tutorialCounter = curTutorialCounter;
            this.callback = tutorialCallback;
            this.playingTutorialName = playingSeqName;
        }

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
            // The hidden item is the one at the current counter, so it is marked finished before
            // the counter moves on.
            TutorialManager.tutorialMap.get(this.playingTutorialName).get(tutorialCounter).setFinished(true);
            TutorialManager.showingTutorial = false;

            if (callback != null) {
                callback.TutorialManagerDidFinishedSeq(this.playingTutorialName, tutorialCounter);

                // Progress is written to file only when a callback was supplied. Otherwise the
                // finished flags stay in memory.
                saveData();
            }
            // Incremented after the callback so the callback receives the index of the item just
            // hidden.
            tutorialCounter++;
            showTutorial(this.playingTutorialName, callback, this);//Display the rest if there is any tutorial

        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView) {
            if (callback != null) {
                callback.TutorialManagerDidStartedSeq(this.playingTutorialName, tutorialCounter);
            }
        }
    }

    //Functions for data preservation

    /**
     * Save the tutorial status to file
     */
    public static void saveData() {
        // tutorialMap is never reassigned, so it serves as a stable lock shared with loadData.
        synchronized (tutorialMap) {
            try {
                JSONObject configJson = new JSONObject();

                //Write the version code info
                configJson.put("version_code", 331);

                JSONArray tutorialMapListArray = new JSONArray();
                Iterator<Map.Entry<String, List<TutorialItem>>> entries = tutorialMap.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, List<TutorialItem>> entry = entries.next();
                    String key = entry.getKey();
                    List<TutorialItem> value = entry.getValue();
                    JSONArray tutorialList = new JSONArray();
                    for (TutorialItem tutorialItem : value) {
                        JSONObject tutorialItemJson = tutorialItem.toJson();
                        tutorialList.put(tutorialItemJson);
                    }
                    JSONObject seqJson = new JSONObject();
                    seqJson.put("TUTORIAL_NAME", key);
                    seqJson.put("TUTORIAL_LIST", tutorialList);
                    tutorialMapListArray.put(seqJson);
                }
                configJson.put("tutorialMapList", tutorialMapListArray);

                // Always the same file, info.dat, which loadData reads back.
                File targetRoot = new File(Device.cacheDir(Enumeration.ResourceType.tutorial));
                FileUtils.write(new File(targetRoot, "info.dat"), configJson.toString());
            } catch (IOException e) {

                android.util.Log.e(Constants.logTag, e.getMessage(), e);
            } catch (JSONException e) {

                android.util.Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public static void loadData(boolean forceLoad) {
        // An empty map always causes a read, including after resetAllTutorial.
        if (!forceLoad && tutorialMap != null && tutorialMap.size() > 0) {
            //Already loaded the data
            return;
        }

        synchronized (tutorialMap) {
            // Cleared first, so a missing or unreadable file leaves no sequences. A JSON error
            // partway through keeps the sequences read before it.
            tutorialMap.clear();
            try {
                File targetRoot = new File(Device.cacheDir(Enumeration.ResourceType.tutorial));
                File infoFile = new File(targetRoot, "info.dat");
                String jsonString = FileUtils.readFileToString(infoFile);

                JSONObject configJson = null;

                try {
                    configJson = new JSONObject(jsonString);

                    // The value is not used, but a missing or non-numeric version_code throws and
                    // stops the whole parse.
                    configJson.getInt("version_code");

                    JSONArray tutorialMapListArray = configJson.optJSONArray("tutorialMapList");

                    for (int i = 0; i < tutorialMapListArray.length(); i++) {
                        JSONObject seqJson = tutorialMapListArray.optJSONObject(i);
                        String tutorialName = seqJson.optString("TUTORIAL_NAME");
                        JSONArray tutorialList = seqJson.optJSONArray("TUTORIAL_LIST");
                        List<TutorialItem> itemList = new ArrayList<TutorialItem>();
                        for (int j = 0; j < tutorialList.length(); j++) {
                            JSONObject tutorialItemJson = tutorialList.optJSONObject(j);
                            // The 0 ID is replaced by the stored one in fromJsonString.
                            TutorialItem tutorialItem = new TutorialItem(0).fromJsonString(tutorialItemJson);
                            itemList.add(tutorialItem);
                        }
                        // If the file holds the same name twice, the later list wins.
                        tutorialMap.put(tutorialName, itemList);
                    }
                } catch (JSONException e) {
                    android.util.Log.e(Constants.logTag, e.getMessage(), e);
                }

            } catch (FileNotFoundException e) {
                // A missing file is expected before the first save, so it is logged only at
                // verbose level.
                android.util.Log.v(Constants.logTag, "Tutoral Data not exist!");
            } catch (IOException e) {
                android.util.Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

}
