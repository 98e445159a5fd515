/*
 * Empty marker event; only its type tells receivers anything.
 */
package com.fenmetor.retailmonitor.events;

public class MapIsObsoleteEvent {
}
