// Replacement for outside code that no registry serves: the file helper of the maker's shared
// library, written from its callers in this repository.
package com.selvilia.oteklibrary2;

import android.content.Context;

import java.io.File;

public class FileLib {

    private final Context m_context;

    public FileLib(Context context) {
        m_context = context;
    }

    /** The whole text of an asset (a path under the assets, e.g. "help/help.htm"), "" when missing. */
    public String readAllTextFromFileInAssets(String path) {
        return OtekLib.getTextFromFileInResource(path, m_context);
    }

    /**
     * The app's own writable data folder without a trailing "/": the external files folder, or the
     * internal one when no external storage is there.
     */
    public static String getExternalDataFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return dir.getPath();
    }

    public static boolean isFileExsist(String path) {
        return new File(path).exists();
    }
}
