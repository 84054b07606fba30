// Replacement for outside code that no registry serves: the segmented control of the maker's
// shared library, written from its callers in this repository (layouts inflate it).
package com.selvilia.oteklibrary2.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** A RadioGroup whose buttons the layouts draw as segments; callers use only RadioGroup's API. */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
