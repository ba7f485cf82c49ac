package com.solnerio.model;

import android.graphics.Bitmap;

/**
 * Avatar data for a contact group row; each comment describes the field above it.
 */
public class ContactGroupRowDisplayData {
    /*
    common data for contact group
     */
    public Bitmap bg;
    /*
    background bitmap of avatar
     */
    public Bitmap avatar;
    /*
    avatar bitmap of contact group, can be last sender's avatar or email's bitmap
     */
    public String avatarMemberEmail;
    /*
    member email of avatar
     */
}
