/*
 * Puts Home_Fragment in the content view only on a fresh start, since after recreation the
 * fragment manager restores it.
 */
package com.elroro.mavpn;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new Home_Fragment()).commit();
        }
    }
}
