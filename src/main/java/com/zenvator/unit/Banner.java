/*
 * Holds a banner's id, cover names, URI and score, all starting empty or zero. It displays its
 * image through the ImageLoader instance fetched in the constructor. loadImage picks the file name
 * from bkCover and the requested size.
 */
package com.zenvator.unit;

import android.widget.ImageView;

import com.zenvator.config.Enumeration;
import com.zenvator.tabletlib.adapter.ImageLoader;

public class Banner {
    private String id, cover, bkCover, URI;
    private int score ;

    private ImageLoader imgLoader;

    public Banner () {
        id = "";
        cover = "";
        bkCover = "";
        URI = "";
        score = 0;

        // Fetched once per Banner, so loadImage needs no setup call beforehand.
        imgLoader = ImageLoader.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getBkCover() {
        return bkCover;
    }

    public void setBkCover(String bkCover) {
        this.bkCover = bkCover;
    }

    public String getURI() {
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Builds the name from bkCover, not cover: for bkCover "b1", cover_m gives "b1_m.jpg", cover_l
     * gives "b1_l.jpg", and any other type gives "b1.jpg". It then passes that name to the loader
     * with null as the third argument.
     */
    public void loadImage (ImageView imgView, Enumeration.ResourceType type)  {
        String imgName = getBkCover() + ".jpg";
        if (type == Enumeration.ResourceType.cover_m)
            imgName = getBkCover() + "_m.jpg";
        else if (type == Enumeration.ResourceType.cover_l)
            imgName = getBkCover() + "_l.jpg";

        imgLoader.displayOtherImage(imgName, imgView, null);
    }
}
