package com.qualebex.hlm1;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
