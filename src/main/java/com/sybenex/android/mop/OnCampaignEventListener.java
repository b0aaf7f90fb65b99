/*
 * Declares a single-method callback, so a lambda can implement it directly.
 */
package com.sybenex.android.mop;

/**
 * Receives the custom values a campaign page sends (see NcCampaign.setOnCampaignEventListener).
 */
public interface OnCampaignEventListener {
    void onCustomValueEvent(String customValue);
}
