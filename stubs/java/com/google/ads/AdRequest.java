/*
 * Stand-in for the AdMob SDK's ad request, which can't be had here.
 */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
        NETWORK_ERROR
    }
}
