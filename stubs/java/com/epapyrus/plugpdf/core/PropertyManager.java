// Stand-in for the PlugPDF SDK's PropertyManager. The stand-in ReaderView neither zooms nor draws
// gaps or a separate cover, so these settings are accepted and not used.
package com.epapyrus.plugpdf.core;

public final class PropertyManager {

    private PropertyManager() {
    }

    public static void setMaximumZoomLevel(double zoomLevel) {
    }

    public static void setPageGap(int gap) {
    }

    public static void setUseBilateralCoverDisplay(boolean useCoverDisplay) {
    }
}
