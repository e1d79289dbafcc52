/*
 * Callback for an advertising ID, tracking-limit flag and error message.
 */
package com.eltetor.unitysdklib.aaid;

public interface AdvertisingIDReceiver {
    void onReceiveAdvertisingID(final String advertisingID, final Boolean limitAdTracking, final String errorMessage);
}
