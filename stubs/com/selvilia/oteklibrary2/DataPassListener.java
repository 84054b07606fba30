// Replacement for outside code that no registry serves: the message interface of the maker's
// shared library, written from its callers in this repository.
package com.selvilia.oteklibrary2;

import android.os.Bundle;

/** Passes a message between fragments, the host Activity and the music service. */
public interface DataPassListener {
    void passData(String sSource, String sTarget, String sAction, String sData, Bundle bundle);
}
