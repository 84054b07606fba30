package com.selvilia.drammajapaneselibrary.list;

/**
 *
 * The common interface for both Section and Entry items.
 *
 */

public interface Item {
    public boolean isSection();
    /**
     * Index into the header list; entries with equal values sit under one header.
     */
    public int get_section_index();
}
