/*
 * Holds a result ID, message and list count, defaulting to empty and zero.
 */
package com.zenvator.unit;

public class APIResult {

    public String resultID = "";
    public String resultMsg = "";
    public int listCnt = 0;

    public APIResult () {
    }
}
