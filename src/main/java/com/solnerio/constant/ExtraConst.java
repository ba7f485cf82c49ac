package com.solnerio.constant;

public class ExtraConst {

    // note that all extra intent intent name must be prefix with wemail, if not there will be conflict with other apps in Android broadcast system
    public static final String EXTRA_STRING_EMAIL = "com.wemail.extra.string.EMAIL";
}
