/*
 * Drives the controller hub, DeviceControlActivity, against ControllerStandIn objects that carry
 * readings and per-type settings. Each test opens the hub through AppHost, waits for the card,
 * then checks the shown text and the setup screen that the setup button starts. The readings'
 * third value is a total in litres, shown in the total unit picked by the fourth value, and the
 * second value picks the flow unit. Later tests cover live notifications, a disconnect that
 * returns to the scan, and BluetoothLeService refusing calls before it connects or on
 * characteristics that do not allow them.
 */
package uk.co.gardaza.btlescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gardaza.btlescan.standin.AppHost.idleUntil;
import static uk.co.gardaza.btlescan.standin.AppHost.openHub;
import static uk.co.gardaza.btlescan.standin.AppHost.prepare;
import static uk.co.gardaza.btlescan.standin.AppHost.runFor;
import static uk.co.gardaza.btlescan.standin.AppHost.screenText;
import static uk.co.gardaza.btlescan.standin.AppHost.startNext;
import static uk.co.gardaza.btlescan.standin.AppHost.tap;
import static uk.co.gardaza.btlescan.standin.AppHost.turn;
import static uk.co.gardaza.btlescan.standin.AppHost.waitForCard;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.activities.FourTwentyActivity;
import uk.co.gardaza.btlescan.activities.IrrigationSelectionActivity;
import uk.co.gardaza.btlescan.activities.MainActivity;
import uk.co.gardaza.btlescan.activities.PressureActivity;
import uk.co.gardaza.btlescan.services.BluetoothLeService;
import uk.co.gardaza.btlescan.standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    private static final String ADDRESS = "00:1A:7D:00:00:11";

    /**
     * Each text must be followed by a newline, so it passes only where a shown line ends with it:
     * "8 L/s" alone would not pass on a line reading "8 L/s or more".
     */
    private static void assertShows(ActivityController<?> screen, String... texts) {
        String shown = screenText(screen.get());
        for (String text : texts) {
            assertTrue("shows " + text + " in\n" + shown, shown.contains(text + "\n"));
        }
    }

    /**
     * Clicks the hub's setup button and returns the class name of the activity that click started,
     * taken from the shadow's queue of started intents.
     */
    private static String nextScreen(ActivityController<DeviceControlActivity> hub) {
        hub.get().findViewById(R.id.setup).performClick();
        return shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tappedFourTwentyControllerShowsItsRangeInTheFlowUnitAndItsSetup() {
        prepare();
        ActivityController<MainActivity> scan = Robolectric.buildActivity(MainActivity.class).setup();
        new ControllerStandIn(ADDRESS, "FCD4Pump house").readings(12.5f, 2, 3785.41f, 2, 0, 0)
                .fourTwenty(0.8f, 125, 0).advertise(-50);
        // Gives the scan 8000 ms of looper time, so the advertisement is heard and its card is
        // laid out before the tap.
        runFor(8000);
        tap(((ViewGroup) scan.get().findViewById(R.id.recycle_view)).getChildAt(0));
        ActivityController<DeviceControlActivity> hub = startNext(scan);
        waitForCard(hub);

        // The total of 3785.41 L shows as 1000 gal. The 4-20 range of 0.8 to 125 m³/h shows in the
        // gpm flow unit as 3.52 and 550 gpm, at about 4.4 gpm per m³/h.
        assertShows(hub, "Pump house", ADDRESS, "12.5 gpm", "1000 gal", "4\"", "3.52 gpm", "550 gpm");
        assertEquals(FourTwentyActivity.class.getName(), nextScreen(hub));
    }

    @Test
    public void pressureControllerShowsItsFlowAndHighPressureWindow() {
        prepare();
        ActivityController<DeviceControlActivity> turned = openHub(new ControllerStandIn(ADDRESS, "FCQ3Main line")
                .readings(20, 3, 0, 0, 0, 0).pressure(new byte[9], 30, 0, 6, 15, 22, 30));
        waitForCard(turned);
        assertShows(turned, "20 L/s", "8 L/s or more", "06:15 - 22:30");

        // The screen returned by turn must still show the same flow limit and window as before.
        ActivityController<DeviceControlActivity> hub = turn(turned);
        waitForCard(hub);
        assertShows(hub, "8 L/s or more", "06:15 - 22:30");
        assertEquals(PressureActivity.class.getName(), nextScreen(hub));
    }

    @Test
    public void pressureControllerWithoutWindowShowsNone() {
        prepare();
        // With -1 for every hour and minute there is no window, so the hub leaves that line out
        // and shows only the flow limit, in m³/h as flow unit 0 picks.
        ActivityController<DeviceControlActivity> hub = openHub(new ControllerStandIn(ADDRESS, "FCY3Main line")
                .readings(20, 0, 0, 0, 0, 0).pressure(new byte[9], 30, 0, -1, -1, -1, -1));
        waitForCard(hub);

        assertShows(hub, "30 m³/h or more");
        assertFalse(screenText(hub.get()).contains("High pressure window"));
    }

    @Test
    public void irrigationControllerShowsItsProgramAndLeadsToTheOverview() {
        prepare();
        ActivityController<DeviceControlActivity> hub = openHub(new ControllerStandIn(ADDRESS, "FCZ2Orchard")
                .readings(3, 0, 1500000, 0, 200, 0).cyclic(2000, 3, 0, 0, 1, 6, 30));
        waitForCard(hub);

        // 1500000 L shows as 1500 m³, and the cyclic values give a three-day repeat with the next
        // start in one day at 06:30.
        assertShows(hub, "Orchard", "1500 m³", "2\"", "Every 3 Days", "In 1 Days, at 06:30");
        assertEquals(IrrigationSelectionActivity.class.getName(), nextScreen(hub));
    }

    @Test
    public void pulseControllerShowsFlowTotalAndVolumePerPulse() {
        prepare();
        ActivityController<DeviceControlActivity> hub = openHub(new ControllerStandIn(ADDRESS, "FCX6Well")
                .readings(40.25f, 1, 28316.85f, 1, 0, 2.5f));

        // 28316.85 L shows as 1000 ft³, flow unit 1 gives ft³/m, and the last readings value, 2.5,
        // is the volume per pulse.
        assertShows(hub, "Well", "40.25 ft³/m", "1000 ft³", "6\"", "PPV", "2.5 L");
    }

    @Test
    public void readingsFollowTheControllersNotifications() {
        prepare();
        ControllerStandIn well = new ControllerStandIn(ADDRESS, "FCH6Well").readings(40, 0, 1000, 0, 0, 10);
        ActivityController<DeviceControlActivity> hub = openHub(well);
        // Waits until the readings characteristic's first descriptor holds a value, so the
        // notification below is not sent before that descriptor has been set.
        idleUntil(() -> well.characteristic(ControllerStandIn.READINGS).getDescriptors().get(0).getValue() != null);

        well.readings(55, 0, 2000, 0, 0, 10).notifyApp(ControllerStandIn.READINGS);
        idleUntil(() -> screenText(hub.get()).contains("55 m³/h\n"));
        // The new total of 2000 L must appear as 2 m³ on the refreshed screen.
        assertShows(hub, "2 m³", "10 L");
        // Each operation's timer gives its permits back and then ends.
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-")));
    }

    @Test
    public void controllerDisconnectingTakesTheUserBackToTheScan() {
        prepare();
        ControllerStandIn pump = new ControllerStandIn(ADDRESS, "FCD4Pump house").readings(1, 0, 0, 0, 0, 0);
        ActivityController<DeviceControlActivity> hub = openHub(pump);

        pump.disconnect();
        // On disconnect the hub finishes itself and starts MainActivity.
        idleUntil(() -> hub.get().isFinishing());
        Intent next = shadowOf(hub.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // DeviceControlActivity keeps the service in a static field, and after the disconnect a
        // read through it must return false.
        assertFalse(DeviceControlActivity.mBluetoothLeService.readCharacteristic(pump.characteristic(0)));
    }

    @Test
    public void serviceCallsDoNotGoOutBeforeConnectionNorWhenTheControllerRefuses() {
        prepare();
        ControllerStandIn pump = new ControllerStandIn(ADDRESS, "FCD4Pump house");
        // This service is created but never connected, so every call on it must return false.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        BluetoothGattCharacteristic program = pump.characteristic(ControllerStandIn.PROGRAM);
        assertFalse(service.readCharacteristic(program));
        assertFalse(service.setCharacteristic(program, new byte[20]));
        assertFalse(service.setCharacteristicNotification(pump.characteristic(ControllerStandIn.READINGS), true));

        service.connect(ADDRESS);
        // Gives the connection 100 ms of looper time to complete before the calls below are made.
        runFor(100);
        assertTrue(service.readCharacteristic(program));
        assertFalse("commands are write only", service.readCharacteristic(pump.characteristic(ControllerStandIn.COMMANDS)));
        assertFalse("readings can't be written", service.setCharacteristic(pump.characteristic(ControllerStandIn.READINGS), new byte[20]));
        assertFalse("4-20 mA sends no notifications", service.setCharacteristicNotification(pump.characteristic(ControllerStandIn.FOUR_TWENTY), true));
    }
}
