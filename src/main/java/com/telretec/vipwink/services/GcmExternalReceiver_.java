/*
 * Extends GcmExternalReceiver without adding or overriding anything, and cannot be subclassed
 * further.
 */
package com.telretec.vipwink.services;

public final class GcmExternalReceiver_ extends GcmExternalReceiver {
}
