// Replacement for outside code that no registry serves: the APK-expansion downloader's Helpers,
// only the member the callers use.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {

    /** The app's obb folder, where the expansion content (the word database) is saved. */
    public static String getSaveFilePath(Context context) {
        return context.getObbDir().getPath();
    }
}
