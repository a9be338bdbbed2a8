package com.zalderia.wallpaper.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: a fragment activity with the action bar accessor g().
 */
public class BaseActivity extends AppCompatActivity {
}
