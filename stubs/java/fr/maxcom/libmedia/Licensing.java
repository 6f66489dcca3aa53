// Stand-in for the libmedia Licensing class: the local server below needs no licence.
package fr.maxcom.libmedia;

import android.content.Context;

public final class Licensing {

    private Licensing() {
    }

    public static void allow(Context context) {
    }
}
