// Stand-in for Google Play services ads (AdRequest), which no registry serves here: no ad ever loads.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
