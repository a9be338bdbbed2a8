package com.android.objects;

import java.util.ArrayList;

/**
 * The server's answer to a list request.
 */
public class Category {
    public boolean statuscode;
    public String total_count;
    public ArrayList<ImageData> imageData;
}
