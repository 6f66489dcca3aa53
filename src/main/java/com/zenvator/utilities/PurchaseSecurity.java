/*
 * Keeps two files under the device base directory: an append-only purchase history log and a list
 * of purchases still in progress. In-progress purchases are held in memory as "type_productID"
 * keys; for example, "BOOK" and "42" give "BOOK_42". The list is loaded from its file once in the
 * constructor, and the whole file is rewritten after every change. A separate timestamp throttles
 * purchases: recountRecast starts a 30-second wait that isAllowedToPurchase checks and
 * allowPurchase lifts. The log methods append timestamped lines, and getLogString returns the
 * whole log as one string.
 */
package com.zenvator.utilities;

import android.util.Log;

import com.zenvator.config.Constants;
import com.zenvator.unit.Device;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PurchaseSecurity {
    /**
     * Wait between purchases, in seconds; public and not final, so other code can change it.
     */
    public static int RECAST_TIME = 30 ;// In Seconds
    public static String TYPE_BOOK = "BOOK";
    public static String TYPE_CHANNEL = "CHANNEL";

    private static PurchaseSecurity instance = null;
    /**
     * Epoch milliseconds of the last recountRecast, or the small value set by allowPurchase; it is
     * 0 at start, so purchases are allowed until the first recount.
     */
    long recastTime = 0;
    String filePath = "";
    String purchasingFilePath = "";
    File phFile = null;
    File purchasingFile = null;

    /**
     * Keys of purchases in progress; because this is a set, adding the same type and ID twice
     * keeps one entry.
     */
    Set<String> purchasingList = new HashSet<String>();

    public static PurchaseSecurity getInstance() {
        if (instance == null) instance = new PurchaseSecurity();
        return instance;
    }

    /**
     * Creates either file if it is missing, logging but not rethrowing a failure, then loads the
     * in-progress list; a newly created empty file adds nothing.
     */
    private PurchaseSecurity() {
        // Purchase history
        filePath = Device.baseDir() + "/purchase_history.dat";
        phFile = new File(filePath);
        if (!phFile.exists()) {
            try {
                phFile.createNewFile();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }

        // Purchasing List
        purchasingFilePath = Device.baseDir() + "/purchasing_list.dat";
        purchasingFile = new File(purchasingFilePath);
        if (!purchasingFile.exists()) {
            try {
                purchasingFile.createNewFile();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
        readPruchasingFile();
    }

    public void recountRecast() {
        synchronized(instance) {
            recastTime = (new Date()).getTime();
        }
    }

    public void allowPurchase() {
        synchronized(instance) {
            // 30 * 1000 + 1 = 30001 ms after the epoch, so the elapsed time in isAllowedToPurchase
            // is decades and the check passes.
            recastTime = RECAST_TIME * 1000  + 1;
        }
    }

    public boolean isAllowedToPurchase() {
        long duration = (new Date()).getTime() - recastTime;
        // Integer division truncates: 29999 ms elapsed gives 29 and is not allowed; 30000 ms gives
        // 30 and is allowed.
        if ((duration / 1000) >= RECAST_TIME) {
            return true;
        } else {
            return false;
        }
    }

    private void savePurchaseList() {
        synchronized(purchasingFile) {
            try {
                // append false truncates the file, so after a successful write it holds exactly
                // the current set, one key per line, in no fixed order.
                FileWriter fw = new FileWriter(purchasingFile, false);
                for (String item: purchasingList) {
                    fw.write(item + "\n");
                }
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    /**
     * Marks a purchase as in progress and saves the list at once.
     */
    public void pruchasing(String type, String productID) {
        purchasingList.add(type + "_" + productID);
        savePurchaseList();
    }

    private void readPruchasingFile() {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(purchasingFile);
            isr = new InputStreamReader(fis ,"UTF-8");
            br = new BufferedReader(isr);
            String str = "";

            // Blank lines are skipped, so a trailing newline adds no empty key.
            while ((str = br.readLine()) != null) {
                if (str.length() > 0) {
                    purchasingList.add(str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Readers are closed from the outermost inward; close skips null, so a failure partway
            // closes only what was opened.
            close(br);
            close(isr);
            close(fis);
        }
    }

    /**
     * Any IOException from close is swallowed.
     */
    public void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {}
    }

    public void finishPurchase(String type, String productID) {
        purchasingList.remove(type + "_" + productID);
        savePurchaseList();
    }


    /**
     * Empties the set and leaves an empty file.
     */
    public void finishAllPurchase() {
        purchasingList.clear();
        savePurchaseList();
    }

    public boolean isPurchasing(String type, String productID) {
        return purchasingList.contains(type + "_" + productID);
    }

    public int numberOfPurchasingRecord() {
        return purchasingList.size();
    }

    public String getLogString() {
        return readFileAsString();
    }

    /**
     * Reads the history file in 1024-character chunks and appends only the first numRead
     * characters of each chunk; any error is logged and yields an empty string.
     */
    private String readFileAsString() {
        try {
            StringBuffer sb = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            char[] chars = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(chars)) != -1) {
                sb.append(String.valueOf(chars, 0, numRead));
                chars = new char[1024];
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
           Log.e(Constants.logTag, e.getMessage(), e);
            return "";
        }
    }

    public void logFailPurchaseBook(String bookName, String reason) {
        synchronized(phFile) {
            try {
                // Each log method opens the history file in append mode, writes one line that
                // starts with the bracketed Date text and ends in "\r\n", then closes it. Locking
                // on phFile keeps lines written from different threads through this object from
                // interleaving.
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Fail to purchase book ( " + bookName + "), fail: " + reason + "\r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public void logSuccessPurchaseBook(String bookName) {
        synchronized(phFile) {
            try {
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Success to purchase book ( " + bookName + ")\r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public void logClickPurchaseBook(String bookName) {
        synchronized(phFile) {
            try {
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Clicked to purchase book ( " + bookName + ")\r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public void logPurchaseBook(String bookName, String billingId) {
        synchronized(phFile) {
            try {
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Perform purchase book ( " + bookName + "), billing ID( " + billingId + " )\r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public void logFailPurchaseChannel(String channelName, String reason) {
        synchronized(phFile) {
            try {
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Fail to purchase channel ( " + channelName + ") , fail: " + reason + "\r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public void logSuccessPurchaseChannel(String channelName) {
        synchronized(phFile) {
            try {
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Success to purchase channel ( " + channelName + ")\r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public void logClickPurchaseChannel(String channelName) {
        synchronized(phFile) {
            try {
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Clicked to purchase channel ( " + channelName + ")\r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

    public void logPurchaseChannel(String channelName, String billingId) {
        synchronized(phFile) {
            try {
                FileWriter fw = new FileWriter(phFile, true);
                String log = "[" + new Date() + "] Perform purchase channel ( " + channelName + "), billingID: " + billingId + " \r\n";
                fw.write(log);
                fw.close();
            } catch (Exception e) {
                Log.e(Constants.logTag, e.getMessage(), e);
            }
        }
    }

}
