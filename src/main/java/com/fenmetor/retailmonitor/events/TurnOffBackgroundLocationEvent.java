/*
 * Final, empty marker event whose arrival alone is the signal.
 */
package com.fenmetor.retailmonitor.events;

public final class TurnOffBackgroundLocationEvent {
}
