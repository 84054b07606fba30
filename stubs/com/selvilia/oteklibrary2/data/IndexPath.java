// Replacement for outside code that no registry serves: a data class of the maker's shared
// library, written from its callers in this repository.
package com.selvilia.oteklibrary2.data;

/** A row in a sectioned table: the section (main category) and the row (sub category) in it. */
public class IndexPath {
    public int section;
    public int row;

    public IndexPath(int section, int row) {
        this.section = section;
        this.row = row;
    }
}
