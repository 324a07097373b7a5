/*
 * Two playback sources; the notification picks its cover, text and controls by them.
 */
package com.belnefen.service;

public enum SourceType {
    LOCAL,
    STREAMING
}
