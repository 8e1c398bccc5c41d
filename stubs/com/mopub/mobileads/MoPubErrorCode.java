// Stand-in for the MoPub ad SDK (ad service, not rebuilt).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR, INTERNAL_ERROR, NETWORK_INVALID_STATE, NETWORK_NO_FILL
}
