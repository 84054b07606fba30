// Replacement for outside code that no registry serves: a listener of the maker's shared library,
// written from its one caller in this repository.
package com.selvilia.oteklibrary2;

/** Told the day and time a picker set, or that it was cancelled. */
public interface SlideDayTimeListener {
    void onDayTimeSet(int day, int hour, int minute);

    void onDayTimeCancel();
}
