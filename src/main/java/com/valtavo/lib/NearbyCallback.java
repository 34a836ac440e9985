/*
 * One Task listener class for NearbyAPIHelper's start calls, with mode choosing the action: 0 and
 * 1 handle discovery success and failure, 2 and 3 advertising success and failure.
 */
package com.valtavo.lib;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class NearbyCallback implements OnSuccessListener, OnFailureListener {
    public final int mode;

    public NearbyCallback(NearbyAPIHelper helper, int mode) {
        this.mode = mode;
        this.helper = helper;
    }

    public final NearbyAPIHelper helper;

    @Override
    public void onSuccess(Object result) {
        switch (mode) {
            case 0: {
                NearbyAPIHelper helper = this.helper;
                helper.isDiscovering = true;
                break;
            }
            default: {
                NearbyAPIHelper helper = this.helper;
                helper.isAdvertising = true;
                NearbyAPIHelper.Listener statusListener = helper.statusListener;
                if (statusListener != null) statusListener.onAdvertisingChanged(true);
                break;
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (mode) {
            case 1: {
                NearbyAPIHelper helper = this.helper;
                Log.e("NearbyAPIHelper", "Discovery failed.", e);
                helper.isDiscovering = false;
                break;
            }
            default: {
                NearbyAPIHelper helper = this.helper;
                Log.e("NearbyAPIHelper", "Advertising failed.", e);
                helper.isAdvertising = false;
                NearbyAPIHelper.Listener statusListener = helper.statusListener;
                if (statusListener != null) statusListener.onAdvertisingChanged(false);
                break;
            }
        }
    }
}
