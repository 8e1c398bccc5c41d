// Stand-in for the MoPub ad SDK (ad service, not rebuilt): initialisation finishes at once.
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static boolean initialized;
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return initialized;
    }

    /**
     * Ignores the context and configuration and calls back at once; MoPub itself initialises
     * asynchronously.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        initialized = true;
        if (listener != null) listener.onInitializationFinished();
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}
