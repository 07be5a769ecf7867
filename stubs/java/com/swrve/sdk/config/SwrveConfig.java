package com.swrve.sdk.config;

/**
 * Stand-in for the Swrve analytics SDK (not served): the instance settings.
 */
public class SwrveConfig {
    private String appStore;
    private String senderId;

    public String getAppStore() {
        return appStore;
    }

    public void setAppStore(String appStore) {
        this.appStore = appStore;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
