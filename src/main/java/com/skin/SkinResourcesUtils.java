/*
 * Looks up a string resource by its name at run time, in the app's own package, through the
 * application instance.
 */
package com.skin;

import android.content.Context;

import com.galsaza.app.WAApplication;

public class SkinResourcesUtils {
    /**
     * The app's string resource of that name.
     */
    public static String getString(String name) {
        Context context = WAApplication.instance;
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
