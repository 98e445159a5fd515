/*
 * Reports the result of a login or update request as one of four outcome flags, plus the token and
 * shop list when it succeeded.
 */
package com.fenmetor.retailmonitor.events;

import android.support.annotation.NonNull;

import com.fenmetor.retailmonitor.database.model.ShopModel;

import java.util.List;

public class LoginEvent {

    private boolean mIsOk = false;
    private boolean mIsNoNetwork = false;
    private boolean mIsBadCredentials = false;
    private boolean mIsServerDown = false;

    /**
     * Shops and token stay null unless the event was built by Ok, so read them only after isOk
     * returns true.
     */
    private List<ShopModel> mShops = null;
    private String mToken = null;
    
    public static LoginEvent Ok(@NonNull String token, @NonNull List<ShopModel> shops) {
        final LoginEvent event = new LoginEvent();
        event.mIsOk = true;
        event.mShops = shops;
        event.mToken = token;
        return event;
    }

    public static LoginEvent NoNetwork() {
        final LoginEvent event = new LoginEvent();
        event.mIsNoNetwork = true;
        return event;
    }

    public static LoginEvent BadCredentials() {
        final LoginEvent event = new LoginEvent();
        event.mIsBadCredentials = true;
        return event;
    }

    public static LoginEvent ServerDown() {
        final LoginEvent event = new LoginEvent();
        event.mIsServerDown = true;
        return event;
    }

    public boolean isOk() {
        return mIsOk;
    }

    public boolean isNoNetwork() {
        return mIsNoNetwork;
    }

    public boolean isBadCredentials() {
        return mIsBadCredentials;
    }

    public boolean isServerDown() {
        return mIsServerDown;
    }

    /**
     * The stored list itself is returned, so the loaders sort it in place and every holder of this
     * event then sees the sorted order.
     */
    public List<ShopModel> getShops() {
        return mShops;
    }

    public String getToken() {
        return mToken;
    }
}
