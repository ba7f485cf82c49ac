/*
 * Plain set of flags that GroupCardAdapterFactory copies, one by one, into the group card
 * adapter's constructor.
 */
package com.solnerio.fragment.groupcard.util;

public class AdapterConfig {
    public boolean enableArchive;
    public boolean enableDelete;
    public boolean enableMoveToSpam;
    public boolean enableMoveToInbox;
    public boolean enableMoveToFolder;
    public boolean shouldShowAnim;
}
