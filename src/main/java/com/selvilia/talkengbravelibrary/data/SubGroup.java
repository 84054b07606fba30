package com.selvilia.talkengbravelibrary.data;

public class SubGroup {

    // Title of a subgroup, for example "Daily Items/生活點滴2/生活日常/Essentials for life"
    public String sTitle;

    // The detailed description about the subgroup
    public String sDetail;

    // ID of the subgroup, for example 112
    public int iID;

    // 1 if the subgroup is only available in Pro Version, otherwise 0
    public int iProVersion;

    // The index of its parent MainGroup
    public int iMainGroupIndex;

    // The index of itself
    public int iSubGroupIndex;

    /**
     * In the lesson list the free-version lock compares iID with
     * Utilities.m_iStartDisabledSubgroupID and does not read iProVersion.
     */
    public SubGroup()
    {
        sTitle = "";
        sDetail = "";
        iID = 0;
        iProVersion = 0;
        iMainGroupIndex = 0;
        iSubGroupIndex = 0;
    }
}
