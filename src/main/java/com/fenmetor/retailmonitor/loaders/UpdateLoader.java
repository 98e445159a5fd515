/*
 * Refreshes the shop list from the server with the saved token; on success it sorts shops by route
 * number, saves the returned token and rewrites the stored shops, returning the same event type as
 * login.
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

public class UpdateLoader extends AsyncTaskLoader<LoginEvent> {
    
    private final String mToken;

    public UpdateLoader(@NonNull Context context) {
        super(context);
        mToken = PrefsUtils.getToken(context);
    }

    @Override
    public LoginEvent loadInBackground() {
        
        // Unlike login, no context and no credentials are passed; the token read at construction
        // is the only identity sent.
        final LoginEvent loginEvent = HttpRequestSender.getUpdateFromServer(mToken);
        
        if (loginEvent.isOk()) {
            List<ShopModel> shops = loginEvent.getShops();
            //sort by inrouteOrder the shops AND SAVE TOKEN
            Collections.sort(shops, new Comparator<ShopModel>() {
                @Override
                public int compare(ShopModel lhs, ShopModel rhs) {
                    int lhsInt = lhs.getInrouteNum();
                    int rhsInt = rhs.getInrouteNum();
                    // Same ascending, stable order by route number as at login, so equal numbers
                    // keep the server's order.
                    return lhsInt < rhsInt ? -1 : (lhsInt == rhsInt ? 0 : 1);
                }
            });
            
            PrefsUtils.setToken(getContext(), loginEvent.getToken());
            // The two update calls run before clear(), while the previous shops are still stored;
            // moving them after it changes what they work on.
            ShopsProviderHelper.with(getContext())
                .updateSpendTimeShops(shops)
                .updateReadyToEstimateShops(shops)
                .clear()
                .saveShops(shops);
        }
        return loginEvent;
    }
    
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        forceLoad();
    }
}
