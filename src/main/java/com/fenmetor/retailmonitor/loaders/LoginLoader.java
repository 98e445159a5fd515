/*
 * Logs in on a background thread; on success it orders the returned shops by route number, stores
 * the new token and replaces the saved shops, then hands the same event to the caller.
 */
package com.fenmetor.retailmonitor.loaders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.AsyncTaskLoader;

import com.fenmetor.retailmonitor.database.ShopsProviderHelper;
import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.events.LoginEvent;
import com.fenmetor.retailmonitor.utils.HttpRequestSender;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoginLoader extends AsyncTaskLoader<LoginEvent> {
    
    private final String mLogin;
    private final String mPassword;

    public LoginLoader(@NonNull Context context, @NonNull String login, @NonNull String password) {
        super(context);
        mLogin = login;
        mPassword = password;
    }

    @Override
    public LoginEvent loadInBackground() {
        // The login is trimmed and lowercased but the password only trimmed, so " User1 " is sent
        // as "user1" while a password keeps its case.
        final LoginEvent loginEvent = HttpRequestSender.sendLoginRequest(getContext(), 
                mLogin.trim().toLowerCase(), mPassword.trim());
        
        if (loginEvent.isOk()) {
            List<ShopModel> shops = loginEvent.getShops();
            //sort by inrouteOrder the shops AND SAVE TOKEN
            Collections.sort(shops, new Comparator<ShopModel>() {
                @Override
                public int compare(ShopModel lhs, ShopModel rhs) {
                    int lhsInt = lhs.getInrouteNum();
                    int rhsInt = rhs.getInrouteNum();
                    // Ascending by route number; Collections.sort is stable, so shops with equal
                    // numbers keep the server's order, e.g. 2, 1, 2 becomes 1, 2, 2.
                    return lhsInt < rhsInt ? -1 : (lhsInt == rhsInt ? 0 : 1);
                }
            });
            PrefsUtils.setToken(getContext(), loginEvent.getToken());
            // Old shops are cleared before the sorted list is saved, so the store then holds only
            // the shops from this login.
            ShopsProviderHelper.with(getContext()).clear().saveShops(shops);
        }
        
        return loginEvent;
    }
    
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Every start sends the login request anew, since no earlier result is kept.
        forceLoad();
    }
}
