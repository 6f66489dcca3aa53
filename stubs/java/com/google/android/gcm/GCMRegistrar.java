// Stand-in for the legacy GCM client's GCMRegistrar: nothing is registered, so nothing to release.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void onDestroy(Context context) {
    }
}
