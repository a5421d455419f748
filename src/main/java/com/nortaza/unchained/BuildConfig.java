package com.nortaza.unchained;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
