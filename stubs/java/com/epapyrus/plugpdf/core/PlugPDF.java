// Stand-in for the PlugPDF SDK entry class. The stand-in renderer needs no licence key and makes
// no update checks, so both calls do nothing.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public final class PlugPDF {

    private PlugPDF() {
    }

    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
    }

    public static void setUpdateCheckEnabled(boolean enabled) {
    }
}
