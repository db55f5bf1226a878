/*
 * Checks that a barcode reaches the ground-group disassembly screen from each scan device the
 * settings can select: the Urovo laser when nothing is set, and the values "0" camera, "2" Zebra,
 * "3" Atol E3 and "4" N6603. Each test picks the device, opens the screen and delivers PAL-0100
 * the way that device does. arrives then waits until the screen's barcode field shows PAL-0100.
 * For the two broadcast devices, the screen first looks for the vendor's service package and
 * closes with a toast when it is missing.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.EditText;


import com.symbol.emdk.barcode.Scanner;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import ru.mivera.lama.TMS.Activities.BaseActivity;
import ru.mivera.lama.TMS.Activities.DisassembleSPActivity;

/** A barcode reaches the screen from each kind of scanner the settings can select. */
public class BarcodeInputTest extends AppTest {

    @Before
    public void loggedInOnline() {
        online();
        loggedInDriver();
    }

    private void device(String value) {
        setting(R.string.prefKeyScanDevice, value);
    }

    /**
     * Registers a bare package with Robolectric's package manager, enough for the screen's lookup
     * of the vendor service to find it.
     */
    private void installed(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private DisassembleSPActivity screen() {
        // The screen reads its task type from this extra.
        Intent intent = new Intent(context, DisassembleSPActivity.class).putExtra("taskType", Global.TaskType.DisassembleSP);
        DisassembleSPActivity screen = Robolectric.buildActivity(DisassembleSPActivity.class, intent).setup().get();
        // The main looper is idled so that work the screen posts while starting, such as a toast
        // or finishing, has run.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The screen's processBarcode checks the group with the server and shows it. */
    private void arrives(DisassembleSPActivity screen) {
        await(() -> "PAL-0100".equals(((EditText) screen.findViewById(R.id.etBarcode)).getText().toString()));
    }

    /**
     * The fields are declared on BaseActivity, so getDeclaredField has to be called on that class;
     * on the subclass it would not find them.
     */
    private static Object field(Object activity, String name) throws Exception {
        Field field = BaseActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void urovoLaserIsToggledByTheScanButtonAndItsBroadcastArrives() throws Exception {
        DisassembleSPActivity screen = screen();
        // Each press of the scan button flips laserActive: on, off, then on again before the scan.
        screen.scan();
        assertTrue((Boolean) field(screen, "laserActive"));
        screen.scan();
        assertFalse((Boolean) field(screen, "laserActive"));
        screen.scan();
        scan("PAL-0100");
        arrives(screen);
        // A delivered barcode also turns the laser off.
        assertFalse((Boolean) field(screen, "laserActive"));

        // a laser that failed to open: the scan button only resets
        Field manager = BaseActivity.class.getDeclaredField("mScanManager");
        manager.setAccessible(true);
        // A null scan manager is the state of a laser that failed to open.
        manager.set(screen, null);
        screen.scan();
        assertFalse((Boolean) field(screen, "laserActive"));
    }

    @Test
    public void atolE3BroadcastArrivesWhenItsServiceIsInstalled() {
        device("3");
        DisassembleSPActivity missing = screen();
        // Without the Atol service the screen closes itself and explains why in a toast.
        assertTrue(missing.isFinishing());
        assertEquals(context.getString(R.string.laserAtolE3NotFound), toast());

        installed("ru.atol.barcodeservice");
        DisassembleSPActivity screen = screen();
        assertFalse(screen.isFinishing());
        // The Atol service's broadcast, with the barcode carried as a string extra.
        context.sendBroadcast(new Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "PAL-0100"));
        arrives(screen);
    }

    @Test
    public void n6603BroadcastArrivesWhenItsServiceIsInstalled() {
        device("4");
        assertTrue(screen().isFinishing());
        assertEquals(context.getString(R.string.laserHWN6603NotFound), toast());

        installed("com.bld.server.scan");
        DisassembleSPActivity screen = screen();
        // The N6603 service's broadcast uses its own action and extra name.
        context.sendBroadcast(new Intent("scan.rcv.message").putExtra("barcodeData", "PAL-0100"));
        arrives(screen);
    }

    @Test
    public void cameraScanResultArrivesWhenTheDeviceHasACamera() {
        device("0");
        DisassembleSPActivity screen = screen();
        // Without a camera feature on the device, the scan button only shows a toast.
        screen.scan();
        assertEquals(context.getString(R.string.cameraNotFound), toast());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        screen.scan();
        // With a camera, the scan button starts the ZXing SCAN intent for a result.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", capture.getAction());
        // A successful result with SCAN_RESULT is handed back as the scanner app would return it.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PAL-0100"));
        arrives(screen);
    }

    @Test
    public void zebraScannerDataArrivesThroughItsListener() throws Exception {
        device("2");
        Intent intent = new Intent(context, DisassembleSPActivity.class).putExtra("taskType", Global.TaskType.DisassembleSP);
        org.robolectric.android.controller.ActivityController<DisassembleSPActivity> controller =
                Robolectric.buildActivity(DisassembleSPActivity.class, intent).setup();
        // paused and resumed without being stopped: the scanner of the new EMDK manager reads
        controller.pause().resume();
        ((Scanner) field(controller.get(), "scanner")).deliver("PAL-0100");
        arrives(controller.get());
    }
}
