/*
 * Reports the outcome of a current-location request as one of four flags, each set by its own
 * factory method, so a receiver tests the is-methods in turn.
 */
package com.fenmetor.retailmonitor.events;

public class CurrentLocationEvent {

    /**
     * All flags start false and each factory sets exactly one, while the implicit public
     * constructor yields an event where every test returns false.
     */
    private boolean mIsOk = false;
    private boolean mIsNoNetwork = false;
    private boolean mIsBadToken = false;
    private boolean mIsServerDown = false;
    
    public static CurrentLocationEvent Ok() {
        final CurrentLocationEvent event = new CurrentLocationEvent();
        event.mIsOk = true;
        return event;
    }

    public static CurrentLocationEvent NoNetwork() {
        final CurrentLocationEvent event = new CurrentLocationEvent();
        event.mIsNoNetwork = true;
        return event;
    }

    public static CurrentLocationEvent BadToken() {
        final CurrentLocationEvent event = new CurrentLocationEvent();
        event.mIsBadToken = true;
        return event;
    }

    public static CurrentLocationEvent ServerDown() {
        final CurrentLocationEvent event = new CurrentLocationEvent();
        event.mIsServerDown = true;
        return event;
    }

    public boolean isOk() {
        return mIsOk;
    }

    public boolean isNoNetwork() {
        return mIsNoNetwork;
    }

    public boolean isBadToken() {
        return mIsBadToken;
    }

    public boolean isServerDown() {
        return mIsServerDown;
    }
}
