/*
 * Holds an ad's book ID and cover names; each new instance takes the next shared counter value as
 * adID.
 */
package com.zenvator.unit;

public class Advertisement {
    public String adID;
    public String bookID;
    public String cover;
    public String coverHD;
    /**
     * Shared by all instances and never reset, so the first Advertisement gets "0", the next "1",
     * and so on.
     */
    static int adCounter = 0;

    public Advertisement () {
        adID = String.valueOf(adCounter++);
    }
}
