/*
 * Stand-in for the AdMob SDK's banner view, which can't be had here. It is an empty view
 * inflated from the layout; no ad can be loaded, so loadAd reports the failure to the listener,
 * posted so that a listener set right after loadAd receives it.
 */
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {

    private AdListener adListener;

    public AdView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(final AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NETWORK_ERROR);
                }
            }
        });
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    public void destroy() {
        adListener = null;
    }
}
