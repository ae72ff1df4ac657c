/*
 * Launcher step: stores the application context in a static field, opens the history screen, then
 * finishes so no launcher screen stays.
 */
package com.GarsaTo.smspozivnik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    public static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        startActivity(new Intent(this, PozivnikHistory.class));
        finish();
    }
}
