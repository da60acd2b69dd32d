// Stand-in for the ad SDK's request (com.google.android.gms.ads.AdRequest): it carries nothing and
// reaches no ad server.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    /**
     * Unlike the SDK's Builder, this one offers no setters such as addKeyword.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
