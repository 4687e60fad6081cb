package com.evrevel.lojistik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evrevel.lojistik";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "dogrudan";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.11";
    public static final boolean MAGAZA = false;
}
