package com.eltetor.inmenulib;

/**
 * Interface used receiving the advertising ID string value
 */
public interface AdvertisingIDReceiver {
    /**
     * Called with the advertising ID string once it is available.
     */
    public void onReceiveAdvertisingID(String advertisingID);
}
