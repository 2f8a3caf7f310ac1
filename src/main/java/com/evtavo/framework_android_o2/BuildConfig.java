package com.evtavo.framework_android_o2;

public final class BuildConfig {
}
