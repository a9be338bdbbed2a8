package com.android.objects;

/**
 * A download and what to do with the file once it is saved.
 */
public class MyQueue {
    public ImageData photo;
    public boolean setAsWallpaper;
    public boolean isShare;
}
