package com.solnerio.model;

/**
 * Bundles a group with what its row needs; which sub-data is filled depends on the group type.
 */
public class GroupRowDisplayData {
    /*
    data model for displaying a group row
     */
    public Group group;
    public SolnerioMessage latestMessage;
    public SubjectGroupRowDisplayData subjectData;
    public ContactGroupRowDisplayData contactData;
}
