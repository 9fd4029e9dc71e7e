package com.torvevex.networklib;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's Activity: the support AlertDialog needs Theme.AppCompat.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
    }
}
