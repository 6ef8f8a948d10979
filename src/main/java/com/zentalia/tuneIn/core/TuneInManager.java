/*
 * A static slot for the one TuneInListener; WAApplication fills it in onCreate, a later set
 * replaces the earlier one, and getTuneInListener returns null before it is set.
 */
package com.zentalia.tuneIn.core;

import com.zentalia.tuneIn.core.listener.TuneInListener;

/**
 * Where the app hands the TuneIn library its listener.
 */
public class TuneInManager {
    private static TuneInListener tuneInListener;

    public static void setTuneInListener(TuneInListener listener) {
        tuneInListener = listener;
    }

    public static TuneInListener getTuneInListener() {
        return tuneInListener;
    }
}
