package com.godot.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.drop.sample.godot";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "standard";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
