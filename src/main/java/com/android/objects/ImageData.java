package com.android.objects;

/**
 * One wallpaper: an item of the server's list, or a saved file rebuilt from its name.
 */
public class ImageData {
    public String id;
    public String name;
    public String sdcardPath;
    public long lastModified;
}
