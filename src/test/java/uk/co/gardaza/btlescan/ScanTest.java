/*
 * Covers the scan screen and the parsing and storing of advertisements behind it. The screen tests
 * let ControllerStandIn objects advertise, run the looper for 8000 ms so a scan can finish, then
 * read the count line and the grid cards. Tapping a card must start DeviceControlActivity with the
 * device, plus the controller letter and pipe digit taken from its "FC"-prefixed name, as extras.
 * Restarting by resume, by the spinner or by back must clear the grid and list only what
 * advertises again. The last tests build BluetoothLeDevice and BluetoothLeDeviceStore directly
 * from advertising bytes.
 */
package uk.co.gardaza.btlescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.standin.AppHost.prepare;
import static uk.co.gardaza.btlescan.standin.AppHost.runFor;
import static uk.co.gardaza.btlescan.standin.AppHost.tap;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.gardaza.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.activities.MainActivity;
import uk.co.gardaza.btlescan.containers.BluetoothLeDeviceStore;
import uk.co.gardaza.btlescan.standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static final String PUMP = "00:1A:7D:00:00:01", ORCHARD = "00:1A:7D:00:00:02";

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that the card's icon drawable was created from, read through the
     * Robolectric shadow.
     */
    private static int drawableOf(View card) {
        return shadowOf(((ImageView) card.findViewById(R.id.device_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanListsEachControllerOnceAndTapOpensIt() {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity scan = controller.get();
        ControllerStandIn pump = new ControllerStandIn(PUMP, "FCD4Pump house");
        ControllerStandIn orchard = new ControllerStandIn(ORCHARD, "FCR2Orchard");
        // The pump is heard twice and the headphones once, so the count must stay at two and the
        // pump must keep its first place.
        pump.advertise(-70);
        orchard.advertise(-60);
        pump.advertise(-40);
        new ControllerStandIn("00:1A:7D:00:00:09", "Headphones").advertise(-30);
        runFor(8000);

        assertEquals("Found 2 devices", text(scan.getWindow().getDecorView(), R.id.number_of_devices));
        ViewGroup grid = (ViewGroup) scan.findViewById(R.id.recycle_view);
        View pumpCard = grid.getChildAt(0), orchardCard = grid.getChildAt(1);
        // Each card shows the name after its first four characters, so "FCD4Pump house" shows as
        // "Pump house".
        assertEquals("Pump house", text(pumpCard, R.id.device_name));
        assertEquals(PUMP, text(pumpCard, R.id.device_mac));
        // The controller letter picks the icon and border: D gives the 4-20 card with a blue
        // border, and R gives the irrigation card with a green border.
        assertEquals(R.drawable.cards_420, drawableOf(pumpCard));
        assertEquals(R.drawable.border_blue, shadowOf(pumpCard.findViewById(R.id.frame_background).getBackground()).getCreatedFromResId());
        assertEquals("Orchard", text(orchardCard, R.id.device_name));
        assertEquals(R.drawable.cards_irrigation, drawableOf(orchardCard));
        assertEquals(R.drawable.green_border, shadowOf(orchardCard.findViewById(R.id.frame_background).getBackground()).getCreatedFromResId());

        tap(orchardCard);
        Intent intent = shadowOf(scan).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
        // The extras carry the parcelled device, the pipe digit from the name (2 from FCR2) and
        // the controller letter R.
        assertEquals(ORCHARD, ((BluetoothLeDevice) intent.getParcelableExtra("extra_device")).getAddress());
        assertEquals(2, intent.getIntExtra("pipe_size", 0));
        assertEquals('R', intent.getCharExtra("controller", ' '));
        assertNull("one tap opens one controller", shadowOf(scan).getNextStartedActivity());

        // Back from the controller's screen, the grid shows what the new scan hears.
        controller.pause().resume();
        // Only the orchard advertises after the resume, so the grid must hold that one card.
        orchard.advertise(-60);
        runFor(1000);
        assertEquals(1, grid.getChildCount());
        tap(grid.getChildAt(0));
        assertEquals(ORCHARD, ((BluetoothLeDevice) shadowOf(scan).getNextStartedActivity().getParcelableExtra("extra_device")).getAddress());
    }

    @Test
    public void scanScreenStopsLookingForResultsWhenClosed() {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(6000);
        controller.pause().stop().destroy();
        runFor(100);
        // Duration.ZERO means nothing is left scheduled on the main looper once the screen is
        // destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void spinButtonAndBackFromTheGridScanAfresh() {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity scan = controller.get();
        ControllerStandIn pump = new ControllerStandIn(PUMP, "FCD4Pump house");
        ControllerStandIn orchard = new ControllerStandIn(ORCHARD, "FCR2Orchard");
        pump.advertise(-50);
        orchard.advertise(-50);
        runFor(8000);

        // The spinner restarts the scan and empties the grid; only the orchard advertises again,
        // so one device is found.
        scan.findViewById(R.id.spin_kit).performClick();
        assertEquals("Scanning for devices...", text(scan.getWindow().getDecorView(), R.id.number_of_devices));
        orchard.advertise(-50);
        runFor(8000);
        assertEquals("Found 1 devices", text(scan.getWindow().getDecorView(), R.id.number_of_devices));

        // Back from the grid restarts the scan in the same way instead of leaving, and this time
        // only the pump is heard.
        scan.onBackPressed();
        assertEquals("Scanning for devices...", text(scan.getWindow().getDecorView(), R.id.number_of_devices));
        assertNull("back from the grid stays in the app", shadowOf(scan).getNextStartedActivity());
        pump.advertise(-50);
        runFor(8000);
        assertEquals("Found 1 devices", text(scan.getWindow().getDecorView(), R.id.number_of_devices));
        assertEquals("Pump house", text(((ViewGroup) scan.findViewById(R.id.recycle_view)).getChildAt(0), R.id.device_name));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndDoesNotScan() {
        prepare();
        // With the adapter off, the screen must ask with ACTION_REQUEST_ENABLE and register no LE
        // scan callback.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity scan = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void advertisementsThatAreNotAControllersAreRefused() {
        // Each of these names must make the BluetoothLeDevice constructor throw
        // NullPointerException.
        String[] names = {"Headphones", "FC", "FCD5Pump", "fcD4Pump", "XYD4Pump"};
        for (String name : names) {
            try {
                new BluetoothLeDevice(new ControllerStandIn(PUMP, name).device(), -50,
                        new ControllerStandIn(PUMP, name).scanRecord(), 0);
                fail(name + " is not a controller's name");
            } catch (NullPointerException expected) {
            }
        }
        // Advertising data is a run of structures, each led by a length byte that counts its type
        // byte. noName holds only a flags structure and then a zero length, so it carries no name
        // at all.
        byte[] noName = {2, 0x01, 0x06, 0, 0};
        // cutShort announces 9 bytes, but only the type byte and four name characters follow, so
        // the name is incomplete.
        byte[] cutShort = {2, 0x01, 0x06, 9, 0x09, 'F', 'C', 'D', '4'};
        for (byte[] scanRecord : new byte[][]{noName, cutShort}) {
            try {
                new BluetoothLeDevice(new ControllerStandIn(PUMP, "").device(), -50, scanRecord, 0);
                fail("no whole name, no controller");
            } catch (NullPointerException expected) {
            }
        }
    }

    @Test
    public void controllerNameIsFoundAmongOtherAdvertisingDataAndSurvivesTheIntent() {
        // The name structure comes after flags and a 0xFF structure; its length of 8 covers its
        // type byte and the seven characters FCQ6Wel.
        byte[] scanRecord = {2, 0x01, 0x06, 3, (byte) 0xFF, 0x12, 0x34, 8, 0x08, 'F', 'C', 'Q', '6', 'W', 'e', 'l', 0, 0};
        BluetoothLeDevice device = new BluetoothLeDevice(new ControllerStandIn(PUMP, "").device(), -50, scanRecord, 0);
        assertEquals("FCQ6Wel", device.getLocalName());
        // The controller Q and the pipe size 6 come from the third and fourth characters of the
        // name.
        assertEquals('Q', device.getController());
        assertEquals(6, device.getPipeSize());

        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        BluetoothLeDevice copy = BluetoothLeDevice.CREATOR.createFromParcel(parcel);
        assertEquals(PUMP, copy.getAddress());
        assertEquals('Q', copy.getController());
        assertEquals(-50, copy.getRssi());
    }

    @Test
    public void storeKeepsOneEntryPerAddressInTheOrderFirstHeard() {
        ControllerStandIn pump = new ControllerStandIn(PUMP, "FCD4Pump house");
        ControllerStandIn orchard = new ControllerStandIn(ORCHARD, "FCR2Orchard");
        BluetoothLeDeviceStore store = new BluetoothLeDeviceStore();
        // The pump is added twice, and the store keeps its first position while taking the later
        // RSSI of -40.
        store.addDevice(new BluetoothLeDevice(pump.device(), -70, pump.scanRecord(), 0));
        store.addDevice(new BluetoothLeDevice(orchard.device(), -60, orchard.scanRecord(), 0));
        store.addDevice(new BluetoothLeDevice(pump.device(), -40, pump.scanRecord(), 0));

        assertEquals(2, store.getDeviceList().size());
        assertEquals(PUMP, store.getDeviceList().get(0).getAddress());
        assertEquals(-40, store.getDeviceList().get(0).getRssi());
        store.clear();
        assertTrue(store.getDeviceList().isEmpty());
    }
}
