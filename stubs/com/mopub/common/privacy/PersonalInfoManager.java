// Stand-in for the MoPub ad SDK (ad service, not rebuilt): the placeholder banner collects no
// personal data, so no consent dialog is ever due.
package com.mopub.common.privacy;

import com.mopub.mobileads.MoPubErrorCode;

public class PersonalInfoManager {
    public boolean shouldShowConsentDialog() {
        return false;
    }

    public void loadConsentDialog(ConsentDialogListener listener) {
        listener.onConsentDialogLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    public boolean showConsentDialog() {
        return false;
    }
}
