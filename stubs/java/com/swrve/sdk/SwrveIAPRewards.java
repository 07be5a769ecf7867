package com.swrve.sdk;

/**
 * Stand-in for the Swrve analytics SDK (not served): rewards handed with a purchase.
 */
public class SwrveIAPRewards {
}
