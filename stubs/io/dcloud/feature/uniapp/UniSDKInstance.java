// Stand-in for the uni-app host's plug-in API (the host can't be had here).
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context mContext;
    private final String mBundleUrl;

    public UniSDKInstance(Context context, String bundleUrl) {
        mContext = context;
        mBundleUrl = bundleUrl;
    }

    public Context getContext() {
        return mContext;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }
}
