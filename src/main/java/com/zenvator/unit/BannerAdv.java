/*
 * Describes a banner or advertisement with its id, URI, score and type. It derives image addresses
 * for three sizes by adding a suffix to one stored base URL. No constructor sets anything, so the
 * strings start null.
 */
package com.zenvator.unit;

public class BannerAdv {
    private String bannerID, URI;
    private int score;
    private String bannerURL;
    private BANNER_TYPE bannerType;

    public String getBannerID() {
        return bannerID;
    }

    public void setBannerID(String bannerID) {
        this.bannerID = bannerID;
    }

    public String getURI() {
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
    }

    public void setBannerURL(String url) { this.bannerURL = url; }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Each size getter only appends a suffix: base "img/b1" gives "img/b1_s.jpg", "img/b1_m.jpg"
     * or "img/b1_l.jpg". If setBannerURL was never called, Java string concatenation yields
     * "null_s.jpg".
     */
    public String getLowResBanner () {
        return bannerURL + "_s.jpg";
    }

    public String getMediumResBanner () {
        return bannerURL + "_m.jpg";
    }

    public String getHighResBanner () {
        return bannerURL + "_l.jpg";
    }

    public BANNER_TYPE getBannerType() {
        return bannerType;
    }

    public void setBannerType(BANNER_TYPE bannerType) {
        this.bannerType = bannerType;
    }

    public enum BANNER_TYPE {
        BANNER_TYPE_BANNER,
        BANNER_TYPE_FULL_ADV,
        BANNER_TYPE_FOOTER_ADV,
    }
}
