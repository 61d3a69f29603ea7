/*
 * A one-value enum that callers pass to LifecycleHelper.onCreate.
 */
package com.lorvilix.karim.gratuit;

/**
 * Where a screen places its banner; NONE means no banner.
 */
public enum AdPosition {
	NONE
}
