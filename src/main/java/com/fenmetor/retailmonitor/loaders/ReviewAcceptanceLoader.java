/*
 * Sends a rating and message for one shop in the background, using the token saved in preferences,
 * and wraps the server's reply in a Result.
 */
package com.fenmetor.retailmonitor.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.fenmetor.retailmonitor.utils.HttpRequestSender;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

public class ReviewAcceptanceLoader extends AsyncTaskLoader<ReviewAcceptanceLoader.Result> {
    
    private final int mLastVisitedShopId;
    private final String mToken;
    private final int mSelectedRating;
    private String mSelectedMessage;

    public ReviewAcceptanceLoader(Context context, int lastVisitedShopId, int selectedRating, String selectedMessage) {
        super(context);
        this.mLastVisitedShopId = lastVisitedShopId;
        // The token is taken once at construction; a later login does not change what this loader
        // sends.
        this.mToken = PrefsUtils.getToken(context);
        this.mSelectedRating = selectedRating;
        this.mSelectedMessage = selectedMessage;
    }

    @Override
    public Result loadInBackground() {
        final String response = HttpRequestSender.reviewAcceptance(getContext(), 
                mLastVisitedShopId, mToken, mSelectedRating, mSelectedMessage);
        return new Result(response);
    }
    
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Starting the loader always forces a new request, so each start posts the review again.
        forceLoad();
    }
    
    public static class Result {
        private final String mResult;

        public Result(String result) {
            mResult = result;
        }
        
        public boolean isOk() {
            // Success means the reply equals true ignoring case; anything else, such as an error
            // text, counts as failure.
            return mResult.equalsIgnoreCase("true");
        }
        
        public String getResult() {
            return mResult;
        }
    }
}
