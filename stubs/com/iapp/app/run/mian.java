/*
 * Stand-in for the app engine's main screen, which runs the app's own scripts: a host program
 * that is not rebuilt here. It only registers itself with kawaii.vie.m while it lives, so that
 * kawaii.vie.start can hand an intent to it or bring it to front.
 */
package com.iapp.app.run;

import android.app.Activity;
import android.os.Bundle;

import kawaii.vie.m;

public class mian extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m.set(this);
    }

    @Override
    protected void onDestroy() {
        if (m.get() == this) {
            m.set(null);
        }
        super.onDestroy();
    }
}
