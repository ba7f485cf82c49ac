/*
 * Holds build-wide settings: the app namespace, debug switches and a debug label, and key or token
 * strings for third-party tracking, logging and crash services.
 */
package com.solnerio.constant;

public class BuildConst {

    public static final String APP_NAMESPACE = "com.wemail";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_CONNECTION = false;
    public static final String DEBUG_LABEL = "";


    public static final String MAT_CONVERSION_KEY = "YOUR_MAT_CONVERSION_KEY";
    public static final String MAT_AD_ID = "YOUR_MAT_AD_ID";

    public static final String LOGENTRIES_TOKEN = "YOUR_LOGENTRIES_TOKEN";

    public static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
}
