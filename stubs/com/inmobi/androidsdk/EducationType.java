/*
 * Stand-in for the InMobi ad SDK's targeting type; the app only ever answers null for it.
 */
package com.inmobi.androidsdk;

public enum EducationType {
}
