/*
 * Holds two Activity references in static fields, which every instance shares and each constructor
 * call may overwrite.
 */
package com.GarsaTo.smspozivnik;

import android.app.Activity;

public class Reklame {
    private static Activity activity = null;
    private static Activity activityP = null;

    public Reklame(Activity _activity, Activity _activityP) {
        // A null argument keeps the earlier stored reference, so either field can be updated
        // alone.
        if (_activity != null) activity = _activity;
        if (_activityP != null) activityP = _activityP;
    }

    public static void pokaziReklame() {

    }
    public static void pokaziReklamePozivnik() {

    }
}
