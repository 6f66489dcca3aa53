/*
 * Holds switches and numbers for a landing banner, fullscreen ads and footer ads. Plain getters
 * and setters read and write them with no checks and no links between fields. The constructor sets
 * every flag false, both ints to zero and the link empty, so a new config has everything off until
 * setters fill it in. Callers must combine related values themselves, such as fullscreenAdvEnable
 * with the four fullAdv occasion flags.
 */
package com.zenvator.unit;

public class BannerAdvConfig {
    private boolean landingBannerEnable;
    private String landingBannerLink;
    private boolean fullscreenAdvEnable;
    /**
     * The display flag and its second count are stored separately; a count of zero is kept as is.
     */
    private boolean fullscreenAdvCounterDisplay;
    private int fullscreenAdvCounterSecond;
    /**
     * These four occasion flags are independent of fullscreenAdvEnable, so setting one true does
     * not enable the other.
     */
    private boolean fullAdvAppOpen;
    private boolean fullAdvAppResume;
    private boolean fullAdvBookOpen;
    private boolean fullAdvBookDownload;
    private boolean footerAdvEnable;
    /**
     * Any int is stored as given, including zero or negatives; no range is enforced here.
     */
    private int footerAdvInterval;
    private boolean footerAdvMobEnable;

    /**
     * Sets every field explicitly, so the defaults do not depend on Java's field initialisation.
     */
    public BannerAdvConfig()         {
        landingBannerEnable = false;
        landingBannerLink = "";
        fullscreenAdvEnable = false;
        fullscreenAdvCounterDisplay = false;
        fullscreenAdvCounterSecond = 0;
        fullAdvAppOpen = false;
        fullAdvAppResume = false;
        fullAdvBookOpen = false;
        fullAdvBookDownload = false;
        footerAdvEnable = false;
        footerAdvInterval = 0;
        footerAdvMobEnable = false;
    }

    public boolean isLandingBannerEnable() {
        return landingBannerEnable;
    }

    public void setLandingBannerEnable(boolean landingBannerEnable) {
        this.landingBannerEnable = landingBannerEnable;
    }

    public String getLandingBannerLink() {
        return landingBannerLink;
    }

    public void setLandingBannerLink(String landingBannerLink) {
        this.landingBannerLink = landingBannerLink;
    }

    public boolean isFullscreenAdvEnable() {
        return fullscreenAdvEnable;
    }

    public void setFullscreenAdvEnable(boolean fullscreenAdvEnable) {
        this.fullscreenAdvEnable = fullscreenAdvEnable;
    }

    public boolean isFullscreenAdvCounterDisplay() {
        return fullscreenAdvCounterDisplay;
    }

    public void setFullscreenAdvCounterDisplay(boolean fullscreenAdvCounterDisplay) {
        this.fullscreenAdvCounterDisplay = fullscreenAdvCounterDisplay;
    }

    public int getFullscreenAdvCounterSecond() {
        return fullscreenAdvCounterSecond;
    }

    public void setFullscreenAdvCounterSecond(int fullscreenAdvCounterSecond) {
        this.fullscreenAdvCounterSecond = fullscreenAdvCounterSecond;
    }

    public boolean isFullAdvAppOpen() {
        return fullAdvAppOpen;
    }

    public void setFullAdvAppOpen(boolean fullAdvAppOpen) {
        this.fullAdvAppOpen = fullAdvAppOpen;
    }

    public boolean isFullAdvAppResume() {
        return fullAdvAppResume;
    }

    public void setFullAdvAppResume(boolean fullAdvAppResume) {
        this.fullAdvAppResume = fullAdvAppResume;
    }

    public boolean isFullAdvBookOpen() {
        return fullAdvBookOpen;
    }

    public void setFullAdvBookOpen(boolean fullAdvBookOpen) {
        this.fullAdvBookOpen = fullAdvBookOpen;
    }

    public boolean isFullAdvBookDownload() {
        return fullAdvBookDownload;
    }

    public void setFullAdvBookDownload(boolean fullAdvBookDownload) {
        this.fullAdvBookDownload = fullAdvBookDownload;
    }

    public boolean isFooterAdvEnable() {
        return footerAdvEnable;
    }

    public void setFooterAdvEnable(boolean footerAdvEnable) {
        this.footerAdvEnable = footerAdvEnable;
    }

    public int getFooterAdvInterval() {
        return footerAdvInterval;
    }

    public void setFooterAdvInterval(int footerAdvInterval) {
        this.footerAdvInterval = footerAdvInterval;
    }

    public boolean isFooterAdvMobEnable() {
        return footerAdvMobEnable;
    }

    public void setFooterAdvMobEnable(boolean footerAdvMobEnable) {
        this.footerAdvMobEnable = footerAdvMobEnable;
    }
}
