package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit, which is not served: it reports nothing.
 */
public class Crashlytics {
}
