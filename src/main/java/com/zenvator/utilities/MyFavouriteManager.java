/*
 * Keeps the user's favourites in a TreeMap keyed by URI string, ordered by that string, plus a
 * sorting choice, and mirrors each change into a JSON file under Device.baseDir(). On first access
 * the constructor either converts a legacy my_favourite_list.dat into the new format and returns,
 * or makes sure my_favourite_list2.dat exists and loads it. Lookups by URI compare the maps
 * URIHandler.getURIDictionary returns rather than raw strings, while positional methods index into
 * the key order. Each mutator calls saveData, which rewrites the whole file.
 */
package com.zenvator.utilities;

import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.tabletlib.R;
import com.zenvator.unit.Device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavouriteManager {

    /**
     * Singleton Access
     */
    private static MyFavouriteManager instance = null;
    private final static String classTag = "MyFavouriteManager";
    public static MyFavouriteManager getInstance() {
        // Created lazily without locking, so the first call does the file conversion or load on
        // the calling thread.
        if (instance == null) instance = new MyFavouriteManager();
        return instance;
    }

    /**
     * Data structure
     */
    private Map<String, MyFavourite> myFavouriteList;

    public class MyFavourite{
        public String uri;
        /**
         * Epoch milliseconds; touchDate stays zero for items converted from the legacy file until
         * they are touched.
         */
        public long createDate, touchDate;
        public String title;
        public int score;
    }

    public enum MY_FAV_SORTING{

        /**
         * Each constant carries a string resource id; the file stores the constant's ordinal, so
         * reordering the constants changes what saved files mean.
         */
        MY_FAV_TIME(R.string.my_favourite_time), MY_FAV_UPDATE(R.string.my_favourite_update);

        private int sortingNameIndex;
        MY_FAV_SORTING(int index){
            this.sortingNameIndex = index;
        }
    }

    /**
     * Variables
     *
     */
    private File myFavouriteFile;
    private MY_FAV_SORTING favSorting;
    private String myFavouriteFilePath;

    private MyFavouriteManager()
    {
        myFavouriteList = new TreeMap<String, MyFavourite>();
        favSorting = MY_FAV_SORTING.MY_FAV_UPDATE;

        // After a conversion the list is already in memory and saved, so loading is skipped.
        if (transferOldFile())return;
        initNewFile();
        loadData();
    }

    /**
     * Transfer old my_favourite_list.dat file format to new format
     * @return true if an old file was found and converted
     */
    private boolean transferOldFile()
    {
        // Points the path and file at the legacy file; initNewFile re-points both whether or not a
        // conversion happens.
        myFavouriteFilePath = Device.baseDir() + "/my_favourite_list.dat";
        myFavouriteFile = new File(myFavouriteFilePath);

        if (!myFavouriteFile.exists()) return false;

        Map<String,String> oldMyFavouriteList = new TreeMap<String,String>();

        FileInputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try
        {
            is = new FileInputStream(myFavouriteFile);
            isr = new InputStreamReader(is, "UTF-8");
            br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null)
            {
                if (line.length() > 0)
                {
                    // Each legacy line is uri and title, each Base64-encoded, joined by a colon
                    // and decoded with the same-package Base64 class. A line with fewer than two
                    // fields throws and aborts the whole conversion, which leaves the old file in
                    // place and falls back to the new-format load.
                    String[] favouriteDetail = line.split(":");
                    String uri =  new String(Base64.decode(favouriteDetail[0]));
                    String title = new String(Base64.decode(favouriteDetail[1]));
                    oldMyFavouriteList.put(uri, title);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(Constants.logTag, classTag + " : " + e.getMessage(),e);
            return false;
        }
        finally
        {
            close(br);
            close(isr);
            close(is);
        }

        //create new favourite, need to time
        long nowTime = new Date().getTime();
        int counter = 0;
        for (String key : oldMyFavouriteList.keySet()){
            MyFavourite fav = new MyFavourite();
            fav.title = oldMyFavouriteList.get(key);
            fav.uri = key;
            // Subtracting the counter gives each converted item a distinct creation time one
            // millisecond apart; three keys get now, now-1 and now-2 in key order.
            fav.createDate = nowTime - counter;
            fav.score = 0;
            myFavouriteList.put(key, fav);
            counter++;
        }

        //remove the old file
        myFavouriteFile.delete();
        favSorting = MY_FAV_SORTING.MY_FAV_UPDATE;

        //create new file and store the new list
        initNewFile();
        saveData();

        return true;
    }

    /**
     * Init the new file format
     */
    private void initNewFile(){

        myFavouriteFilePath = Device.baseDir() + "/my_favourite_list2.dat";
        myFavouriteFile = new File(myFavouriteFilePath);

        //do not exist file, create a new one
        if (!myFavouriteFile.exists()){
            try {
                // An empty new file makes loadData's JSON parse fail, which is caught and logged,
                // leaving an empty list and the default sorting.
                myFavouriteFile.createNewFile();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(),e);
            }
        }
    }

    /*
     * Query and manipulation
     */
    public boolean isExist(String URI){

        boolean itemExist = false;

        Set<Entry<String, MyFavourite>> set =  myFavouriteList.entrySet();
        Iterator<Entry<String, MyFavourite>> i = set.iterator();
        while(i.hasNext()) {

            Map.Entry<String, MyFavourite> me = (Map.Entry<String, MyFavourite>)i.next();
            // URIs match when the maps getURIDictionary returns for them hold the same keys and
            // values, so differently written URIs can match; each lookup scans every entry.
            if (mapsAreEqual(URIHandler.getURIDictionary(URI),URIHandler.getURIDictionary(me.getKey())))
            {
                itemExist = true;
                break;
            }
        }
        return itemExist;
    }

    public void touchFavourite(String URI){
        if (isExist(URI))
        {
            MyFavouriteManager.MyFavourite fav = this.getMyFavourite(URI);
            fav.touchDate = new Date().getTime();
            saveData();
        }
    }

    public void addFavourite(String title, String uri)
    {
        if (isExist(uri))
        {
            Log.v(Constants.logTag, classTag + "Key[" + uri + "] already exist!");
            return;
        }
        MyFavouriteManager.MyFavourite fav = new MyFavouriteManager.MyFavourite();
        fav.title = title;
        fav.uri = uri;
        fav.createDate = new Date().getTime();
        fav.touchDate = fav.createDate;
        fav.score = 0;

        // Stored under the uri exactly as given; later lookups still match on dictionaries.
        myFavouriteList.put(uri, fav);
        saveData();
    }

    public boolean mapsAreEqual(Map<String, String> Map1, Map<String, String> Map2)
    {

       try {
           // The first loop checks every key of Map2 against Map1; a key missing from Map1 makes
           // get return null, and the NullPointerException is caught as false. The second loop
           // catches keys only in Map1. For example, {a=1} against {a=1, b=2} fails on b. A null
           // value in Map1 or a null map argument also gives false.
           for (String key: Map2.keySet()) {
               if (Map1.get(key).equals(Map2.get(key))==false) return false;
           }

           for (String key: Map1.keySet()) {
               if (Map2.containsKey(key)==false) return false;
           }

           return true;

       } catch (NullPointerException e)
       {
           return false;
       }

    }

    public void removeFavourite(String URI){

        //match by URI dictionary
        Set<Entry<String, MyFavourite>> set =  myFavouriteList.entrySet();
        Iterator<Entry<String, MyFavourite>> i = set.iterator();

        while(i.hasNext()) {
            Map.Entry<String, MyFavourite> me = (Map.Entry<String, MyFavourite>)i.next();
            // The loop breaks right after removing through the map, so the iterator is not
            // advanced again; saveData runs even when nothing matched.
            if (mapsAreEqual(URIHandler.getURIDictionary(URI), URIHandler.getURIDictionary(me.getKey())))
            {
                myFavouriteList.remove(me.getKey());
                break;
            }
        }
        saveData();
    }

    public MyFavourite getMyFavourite(String URI){
        MyFavourite fav;
        Set<Entry<String, MyFavourite>> set =  myFavouriteList.entrySet();
        Iterator<Entry<String, MyFavourite>> i = set.iterator();
        while(i.hasNext()) {
            Map.Entry<String, MyFavourite> me = (Map.Entry<String, MyFavourite>)i.next();
            if (mapsAreEqual(URIHandler.getURIDictionary(URI), URIHandler.getURIDictionary(me.getKey())))
            {
                // Returns the stored object itself, so field changes show in the list and reach
                // the file on the next saveData.
                fav = myFavouriteList.get(me.getKey());
                return fav;
            }
        }
        return null;
    }

    /*
     * Simple favourtie query
     */
    public MY_FAV_SORTING getFavSorting() {
        return favSorting;
    }

    public void setFavSorting(MY_FAV_SORTING favSorting) {
        this.favSorting = favSorting;
        saveData();
    }

    public void removeFavourite(int position){
        // position indexes the keys in TreeMap order, the order getFavouriteKeyList and
        // getFavouriteList return; an out-of-range position throws IndexOutOfBoundsException.
        myFavouriteList.remove(getFavouriteKey(position));
        saveData();
    }

    public Map<String,MyFavourite> getFavouriteMapping(){
        // A new TreeMap holding the same MyFavourite objects, so adding or removing keys leaves
        // this manager alone, but editing an item does not.
        return new TreeMap<String,MyFavourite>(myFavouriteList);
    }

    public List<MyFavourite> getFavouriteList(){
        // All list getters follow key order, not favSorting; in this class the sort setting is
        // only stored and saved.
        List<MyFavourite> favList = new ArrayList<MyFavourite>();
        Set<Entry<String, MyFavourite>> set =  myFavouriteList.entrySet();
        Iterator<Entry<String, MyFavourite>> i = set.iterator();
        while(i.hasNext()) {
            Entry<String, MyFavourite> me = (Entry<String, MyFavourite>)i.next();
            favList.add(myFavouriteList.get(me.getKey()));
        }
        return favList;
    }

    public List<String> getFavouriteNameList(){
        List<String> favList = new ArrayList<String>();
        Set<Entry<String, MyFavourite>> set =  myFavouriteList.entrySet();
        Iterator<Entry<String, MyFavourite>> i = set.iterator();
        while(i.hasNext()) {
            Map.Entry<String, MyFavourite> me = (Map.Entry<String, MyFavourite>)i.next();
            favList.add(myFavouriteList.get(me.getKey()).title);
        }
        return favList;
    }

    public List<String> getFavouriteKeyList(){
        return new ArrayList<>(myFavouriteList.keySet());
    }

    public String getFavouriteKey(int index){
        return new ArrayList<>(myFavouriteList.keySet()).get(index);
    }

    public int getFavouriteCount(){
        return myFavouriteList.size();
    }

    /**
     * Loading from file
     */
    private void loadData(){
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try{
            fis = new FileInputStream(myFavouriteFile);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            String line, favSetString = "";


            //open and read file
            while ((line = br.readLine()) != null)
            {
                if (line.length() > 0) favSetString += line;
            }

            String sorting = "SORTING";
            String favourite = "FAVOURITE_LIST";

            myFavouriteList.clear();
            // Parsing starts after the clear, so a malformed file leaves the list empty.
            JSONObject root = new JSONObject(favSetString);
            //extract value
            int sortingOrder = root.optInt(sorting);
            // optInt gives 0 when SORTING is missing, which selects MY_FAV_TIME; an ordinal beyond
            // the enum throws here, before any item is added.
            favSorting = MY_FAV_SORTING.values()[sortingOrder];
            JSONArray favArray = root.optJSONArray(favourite);
            // A missing FAVOURITE_LIST makes optJSONArray return null, and the load stops here
            // with the exception caught below.
            for(int i=0; i<favArray.length();i++){
                MyFavourite fav = new MyFavourite();

                JSONObject favSetData = favArray.optJSONObject(i);
                fav.uri = favSetData.optString("URI");
                fav.title = favSetData.optString("TITLE");
                fav.score = favSetData.optInt("SCORE");
                // The key is spelled CRETE_DATE in both load and save, so existing files depend on
                // that spelling.
                fav.createDate = favSetData.optLong("CRETE_DATE");
                fav.touchDate = favSetData.optLong("TOUCH_DATE");

                // Entries are keyed by the stored URI, so two items with the same URI keep only
                // the later one.
                myFavouriteList.put(fav.uri, fav);
            }

        } catch (Exception e){
            Log.e(Constants.logTag, classTag + " : " + e.getMessage(),e);
        } finally{
            close(br);
            close(isr);
            close(fis);
        }
    }

    private void saveData(){

        // Saves lock on myFavouriteFile, but the readers and mutators of myFavouriteList take no
        // lock.
        synchronized (myFavouriteFile){
            try{
                JSONObject root = new JSONObject();

                String sortingString = "SORTING";
                root.put(sortingString, favSorting.ordinal());

                String favString = "FAVOURITE_LIST";
                JSONArray favDataArray = new JSONArray();
                root.put(favString, favDataArray);

                // The writer opens in overwrite mode; the file is replaced by one JSON object with
                // SORTING as the enum ordinal and FAVOURITE_LIST as an array in key order.
                FileWriter outFile = new FileWriter(myFavouriteFile,false);

                for (String key : myFavouriteList.keySet()){
                    MyFavourite favItem = myFavouriteList.get(key);

                    JSONObject favSaveObject = new JSONObject();

                    String uri = "URI";
                    favSaveObject.put(uri, favItem.uri);

                    String title = "TITLE";
                    favSaveObject.put(title, favItem.title);

                    String score = "SCORE";
                    favSaveObject.put(score, favItem.score);

                    String createDate = "CRETE_DATE";
                    favSaveObject.put(createDate, favItem.createDate);

                    String touchDate = "TOUCH_DATE";
                    favSaveObject.put(touchDate, favItem.touchDate);

                    favDataArray.put(favSaveObject);
                }
                outFile.write(root.toString());
                outFile.close();

            } catch (Exception e){
                Log.e(Constants.logTag, e.getMessage(),e);
            }
        }

    }

    private void close(Closeable closeable)
    {
        // Close errors are ignored; the BufferedReader is closed first and also closes the streams
        // under it.
        if (closeable == null) return;
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
        }
    }
}
