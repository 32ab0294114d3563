/*
 * The result arrives typed only as Object, so each receiver casts it to what its own request
 * yields.
 */
package com.android.wolesdk.resources;

/**
 * Receives the result of a ResourceManager request, on the main thread.
 */
public interface ResourceCallback {
	public void GetResourceCallback(Object object);
}
