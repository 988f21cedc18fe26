/*
 * Stand-in for the mobile ads service's listener, which no registry here serves.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }
}
