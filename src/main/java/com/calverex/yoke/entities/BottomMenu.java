package com.calverex.yoke.entities;

/**
 * One entry of the bottom menu: an icon, a text colour and a title.
 */
public class BottomMenu {

    /**
     * Drawable resource id of the icon.
     */
    private int imgResource;
    /**
     * Colour resource id (not a colour value) of the title.
     */
    private int color;
    private String title;

    public BottomMenu(int imgResource, int color, String title) {
        this.imgResource = imgResource;
        this.color = color;
        this.title = title;
    }

    public int getImgResource() {
        return imgResource;
    }

    public int getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }
}
