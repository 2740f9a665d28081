// Stand-in for Google Mobile Ads' InitializationStatus (an ad service, not rebuilt here): empty.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
