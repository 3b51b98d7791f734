package com.zenveza.kuanzhaichangduan;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
