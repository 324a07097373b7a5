/*
 * Marker type with no methods, held by MediaButtonReceiver's static listener field.
 */
package com.belnefen.broadcast;

public interface VolumeListener {
}
