/*
 * Stand-in for the AdMob SDK's banner sizes; the app uses only BANNER.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
