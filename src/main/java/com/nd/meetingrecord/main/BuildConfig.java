package com.nd.meetingrecord.main;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
