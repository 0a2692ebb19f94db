// Stand-in for the barcode tracker factory of Google's vision sample code (not served): each
// barcode that the detector's multi-processor tracks is handed to the listener when it appears.
package com.quaridor.ccmd.core.tools.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final BarcodeTrackerHost.BarcodeDetectedListener listener;

    public BarcodeTrackerFactory(BarcodeTrackerHost.BarcodeDetectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                listener.onBarcodeDetected(item);
            }
        };
    }
}
