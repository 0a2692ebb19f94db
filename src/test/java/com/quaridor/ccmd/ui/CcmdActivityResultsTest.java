package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.vision.barcode.Barcode;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.StartHost;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * Scanner results reaching the form: CcmdActivity starts the scanner, Android pauses it, the
 * scanner's result comes back to onActivityResult and lands in the page's CardNumberInput. The
 * start runs as in CcmdActivityStartTest (StartHost), on src/test/resources/device/pages.json,
 * whose default page "AddCard" holds the CardNumberInput.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CcmdActivityResultsTest {
    private StubServer server;
    private StartHost.Start start;

    @Before
    public void boot() throws Exception {
        server = StubServer.start(Paths.get("src", "test", "resources", "device", "pages.json"));
        start = StartHost.boot(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    @Config(instrumentedPackages = "io.card.payment") // card.io's classes carry no stack map frames; instrumenting adds them
    public void scannedCardNumberReachesTheCardNumberInput() {
        start.activity.openCardScanner();
        ShadowActivity.IntentForResult scan = shadowOf(start.activity).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        start.controller.pause();

        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2031, null, null, null));
        shadowOf(start.activity).receiveResult(scan.intent, CardIOActivity.RESULT_CARD_INFO, result);
        try {
            start.controller.resume();
        } catch (RuntimeException pageStop) {
            // PageFragment.onResume's hidden environment check, after CcmdActivity.onResume
        }

        assertEquals("4111111111111111", input("CardNumberInput").getText().toString());
        assertEquals("12", input("ExpirationMonthInput").getText().toString());
        assertEquals("2031", input("ExpirationYearInput").getText().toString());
    }

    @Test
    public void scannedBarcodeReachesTheCardNumberInput() {
        start.activity.openBarcodeScanner();
        ShadowActivity.IntentForResult scan = shadowOf(start.activity).getNextStartedActivityForResult();
        start.controller.pause();
        // the camera is a device; the capture screen is handed a detected barcode
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).create().get();
        Barcode barcode = new Barcode();
        barcode.displayValue = "6001234567890";
        capture.onBarcodeDetected(barcode);

        shadowOf(start.activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        try {
            start.controller.resume();
        } catch (RuntimeException pageStop) {
            // PageFragment.onResume's hidden environment check, after CcmdActivity.onResume
        }

        assertEquals("6001234567890", input("CardNumberInput").getText().toString());
    }

    private TextView input(String name) {
        return start.activity.binding.secondaryContainer.findViewWithTag(name);
    }
}
