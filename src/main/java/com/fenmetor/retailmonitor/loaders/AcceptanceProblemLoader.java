/*
 * Sends a problem report with a cause for one shop on a background thread and wraps the raw server
 * reply in a Result.
 */
package com.fenmetor.retailmonitor.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.fenmetor.retailmonitor.utils.HttpRequestSender;
import com.fenmetor.retailmonitor.utils.PrefsUtils;

public class AcceptanceProblemLoader extends AsyncTaskLoader<AcceptanceProblemLoader.Result> {
    
    private final int mLastVisitedShopId;
    private final String mToken;
    private final String mCause;

    public AcceptanceProblemLoader(Context context, int lastVisitedShopId, String cause) {
        super(context);
        this.mLastVisitedShopId = lastVisitedShopId;
        // The token is read from preferences once, here, so a token saved after construction is
        // not used by this loader.
        this.mToken = PrefsUtils.getToken(context);
        this.mCause = cause;
    }

    @Override
    public Result loadInBackground() {
        final String response = HttpRequestSender.acceptanceProblem(getContext(),
                mLastVisitedShopId, mToken, mCause);
        return new Result(response);
    }
    
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Calling forceLoad on every start means each start, including a restart, sends the report
        // again.
        forceLoad();
    }
    
    public static class Result {
        private final String mResult;

        public Result(String result) {
            mResult = result;
        }
        
        public boolean isOk() {
            // Success only when the reply is the text true in any letter case, for example TRUE;
            // any other reply counts as failure.
            return mResult.equalsIgnoreCase("true");
        }
        
        public String getResult() {
            return mResult;
        }
    }
}
