/*
 * An activity with no layout that, as soon as it is created, finishes itself and every activity
 * below it in the current task that shares its affinity.
 */
package com.a.b.c;

import android.app.Activity;
import android.os.Bundle;

import android.support.v4.app.ActivityCompat;

public class FinishTaskActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception from finishAffinity is printed and the activity is left running.
            ActivityCompat.finishAffinity(FinishTaskActivity.this);
        } catch (Exception e) {

            e.printStackTrace();

        }
    }
}
