// Stand-in for the barcode tracker host of Google's vision sample code (not served): the listener
// that a tracker tells of each barcode it sees.
package com.quaridor.ccmd.core.tools.barcode;

import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeTrackerHost {
    private BarcodeTrackerHost() {
    }

    public interface BarcodeDetectedListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
