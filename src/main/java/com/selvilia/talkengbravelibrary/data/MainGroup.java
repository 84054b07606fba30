package com.selvilia.talkengbravelibrary.data;

import java.util.ArrayList;
import java.util.List;

public class MainGroup {

    // The name of the maingroup
    public String sTitle;

    // The ID of the maingroup
    public int iID;

    // Array of SubGroup instances that belong to this MainGroup
    public List<SubGroup> arraySubGroup;

    public MainGroup()
    {
        sTitle = "";
        iID = 0;

        // Starts empty, so SubGroups can be added without a null check.
        arraySubGroup = new ArrayList<>();

    }
}
