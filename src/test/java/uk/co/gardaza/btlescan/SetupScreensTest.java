/*
 * Runs each controller's setup screens end to end. openSetup opens the hub and clicks its setup
 * button, and for irrigation also one button on the overview. The test then types into fields,
 * drags bars or answers pickers before pressing Send. Once written has waited for the
 * characteristic's write count to reach the expected number, the bytes received are compared with
 * little-endian frames built by frame and pressureFrame. Missing or out-of-range input must raise
 * a toast and leave the count unchanged, and mHub keeps the hub so a test can resume it
 * afterwards.
 */
package uk.co.gardaza.btlescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.gardaza.btlescan.standin.AppHost.idleUntil;
import static uk.co.gardaza.btlescan.standin.AppHost.openHub;
import static uk.co.gardaza.btlescan.standin.AppHost.prepare;
import static uk.co.gardaza.btlescan.standin.AppHost.press;
import static uk.co.gardaza.btlescan.standin.AppHost.runFor;
import static uk.co.gardaza.btlescan.standin.AppHost.screenText;
import static uk.co.gardaza.btlescan.standin.AppHost.startNext;
import static uk.co.gardaza.btlescan.standin.AppHost.turn;
import static uk.co.gardaza.btlescan.standin.AppHost.waitForCard;
import static uk.co.gardaza.btlescan.standin.ControllerStandIn.COMMANDS;
import static uk.co.gardaza.btlescan.standin.ControllerStandIn.FOUR_TWENTY;
import static uk.co.gardaza.btlescan.standin.ControllerStandIn.PROGRAM;
import static uk.co.gardaza.btlescan.standin.ControllerStandIn.SETTINGS;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.activities.IrrigationSelectionActivity;
import uk.co.gardaza.btlescan.standin.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {

    private static final String ADDRESS = "00:1A:7D:00:00:21";
    /**
     * Set by openSetup; the 4-20 test resumes it after leaving the setup screen.
     */
    private ActivityController<DeviceControlActivity> mHub;

    /**
     * The controller's setup screen, reached from its hub; for an irrigation card, the one behind
     * the overview's button.
     */
    private <T extends Activity> ActivityController<T> openSetup(ControllerStandIn controller, int overviewButton) {
        // With overviewButton 0 the hub's successor is returned; any other value is the id clicked
        // on the overview that starts in between.
        prepare();
        mHub = openHub(controller);
        waitForCard(mHub);
        mHub.get().findViewById(R.id.setup).performClick();
        if (overviewButton == 0) {
            return startNext(mHub);
        }
        ActivityController<Activity> overview = startNext(mHub);
        overview.get().findViewById(overviewButton).performClick();
        return startNext(overview);
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Waits for the app's next write to that characteristic and returns what the controller got.
     */
    private static byte[] written(ControllerStandIn controller, int index, int writes) {
        // Waits for the count to equal that number exactly, so passing 1 and then 2 checks each
        // Send's frame in turn.
        idleUntil(() -> controller.writes(index) == writes);
        return controller.value(index);
    }

    /**
     * A zero-filled buffer of that length, so any byte a test does not put must also arrive at the
     * controller as 0.
     */
    private static ByteBuffer frame(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Clicks that button of the latest dialog, such as a picker's positive button, then runs the
     * looper for 20 ms so its listener acts.
     */
    private static void pick(int buttonWhich) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttonWhich).performClick();
        runFor(20);
    }

    @Test
    public void fourTwentyRangeIsWrittenAndShownOnTheHub() {
        ControllerStandIn pump = new ControllerStandIn(ADDRESS, "FCD4Pump house").readings(0, 0, 0, 0, 0, 0)
                .fourTwenty(0.8f, 125, 0);
        ActivityController<Activity> screen = openSetup(pump, 0);
        // A blank first field must stop the send with a toast and leave no 4-20 write.
        type(screen.get(), R.id.et_q1, "");
        press(screen.get(), "Send");
        assertEquals("Please enter the missing details", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pump.writes(FOUR_TWENTY));

        type(screen.get(), R.id.et_q1, "2");
        type(screen.get(), R.id.et_q4, "100");
        // The seek bars follow the typed values, and the fourth bar's progress is the value less
        // 60, here 100 - 60 = 40.
        assertEquals(40, ((SeekBar) screen.get().findViewById(R.id.seek_q1)).getProgress());
        assertEquals(100 - 60, ((SeekBar) screen.get().findViewById(R.id.seek_q4)).getProgress());

        press(screen.get(), "Send");
        // The range goes out as two little-endian floats at offsets 0 and 4, with byte 8 left at
        // 0.
        assertArrayEquals(frame(9).putFloat(0, 2).putFloat(4, 100).array(), pump.value(FOUR_TWENTY));

        press(screen.get(), "Back");
        mHub.resume();
        // Back on the resumed hub, the new range shows as 2 and 100 m³/h in flow unit 0.
        idleUntil(() -> screenText(mHub.get()).contains("100 m³/h\n"));
        assertTrue(screenText(mHub.get()).contains("2 m³/h\n"));
    }

    /**
     * A pressure card with flow unit 3, the nine leading bytes 1 to 9, flow 10 and a last byte of
     * 3, plus the given window hours and minutes.
     */
    private static ControllerStandIn pressureCard(int morningHour, int morningMinute, int nightHour, int nightMinute) {
        return new ControllerStandIn(ADDRESS, "FCQ3Main line").readings(0, 3, 0, 0, 0, 0)
                .pressure(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, 10, 3, morningHour, morningMinute, nightHour, nightMinute);
    }

    /**
     * Builds a 19-byte frame: the nine bytes, the window hour and minute bytes at 9 to 12, the
     * flow float at 13, byte 3 at 17 and byte 18 left at 0.
     */
    private static byte[] pressureFrame(int morningHour, int morningMinute, int nightHour, int nightMinute, float flow) {
        return frame(19).put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}).put((byte) morningHour).put((byte) morningMinute)
                .put((byte) nightHour).put((byte) nightMinute).putFloat(flow).put((byte) 3).array();
    }

    @Test
    public void singleFlowIsWrittenWithTheReadSettingsKept() {
        ControllerStandIn line = pressureCard(-1, -1, -1, -1);
        ActivityController<Activity> screen = openSetup(line, 0);
        SeekBar pressure = (SeekBar) screen.get().findViewById(R.id.seek);
        SeekBar reverse = (SeekBar) screen.get().findViewById(R.id.seek2);
        // Flow 10 on a 2-13 range sets progress to 10 - 2 = 8, and the second bar reads the rest
        // of the span, 11 - 8 = 3.
        assertEquals("flow 10 in 2-13", 8, pressure.getProgress());
        assertEquals(11 - 8, reverse.getProgress());

        type(screen.get(), R.id.et_pressur, "12");
        press(screen.get(), "Send");
        // With no window stored, the write keeps the nine read bytes and sends -1 hours with 0
        // minutes around the new flow of 12.
        assertArrayEquals(pressureFrame(-1, 0, -1, 0, 12), written(line, SETTINGS, 1));
        // Typing back 10, the flow the screen started with, is refused with the missing-details
        // toast.
        type(screen.get(), R.id.et_pressur, "10");
        press(screen.get(), "Send");
        assertEquals("back to the flow first shown", "Please enter the missing details", ShadowToast.getTextOfLatestToast());

        // Dragging seek3 to 10 puts 3 into the flow field, and the second write carries that 3.
        drag((SeekBar) screen.get().findViewById(R.id.seek3), 10);
        assertEquals("3", ((TextView) screen.get().findViewById(R.id.et_pressur)).getText().toString());
        press(screen.get(), "Send");
        assertArrayEquals(pressureFrame(-1, 0, -1, 0, 3), written(line, SETTINGS, 2));
    }

    /**
     * A finger put down on the bar where that progress is, and lifted.
     */
    private static void drag(SeekBar bar, int progress) {
        // Dividing by a float keeps the fraction: a width of 200, a max of 20 and a progress of 10
        // give x = 2000 / 20f = 100.
        float x = bar.getWidth() * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down and up events 50 ms apart at the same x and at mid-height, so the bar takes a tap
        // at that position.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        runFor(20);
    }

    @Test
    public void missingPressureDetailsSendNothing() {
        // Readings in m³/h, the settings' flow in L/s: the screen shows 10 L/s as 36 m³/h.
        ControllerStandIn line = new ControllerStandIn(ADDRESS, "FCQ3Main line").readings(0, 0, 0, 0, 0, 0)
                .pressure(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, 10, 3, -1, -1, -1, -1);
        ActivityController<Activity> screen = openSetup(line, 0);
        assertEquals("36", ((TextView) screen.get().findViewById(R.id.et_pressur)).getText().toString());

        // Sending with the shown flow unchanged is refused.
        press(screen.get(), "Send");
        assertEquals("Please enter the missing details", ShadowToast.getTextOfLatestToast());
        // After change_mode_layout the critical flow field is used, and 12 without a picked window
        // must still be refused.
        screen.get().findViewById(R.id.change_mode_layout).performClick();
        runFor(100);
        type(screen.get(), R.id.critical_flow, "12");
        press(screen.get(), "Send");
        assertEquals("no window picked", "Please enter the missing details", ShadowToast.getTextOfLatestToast());
        runFor(100);
        // Neither refusal may have reached the SETTINGS characteristic.
        assertEquals(0, line.writes(SETTINGS));
    }

    @Test
    public void storedDayNightWindowIsShownAndSentBackAsHoursAndMinutes() {
        ControllerStandIn line = pressureCard(6, 15, 22, 30);
        // The stored window of 06:15 to 22:30 fills the from and to fields on the screen returned
        // by turn.
        ActivityController<Activity> screen = turn(openSetup(line, 0));
        assertEquals("06:15", ((TextView) screen.get().findViewById(R.id.from_time)).getText().toString());
        assertEquals("22:30", ((TextView) screen.get().findViewById(R.id.to_time)).getText().toString());

        type(screen.get(), R.id.critical_flow, "40");
        press(screen.get(), "Send");
        // 40 lies outside 2-13, so the range toast shows; 10 is accepted and written together with
        // the stored window.
        assertEquals("Flow must be between 2-13", ShadowToast.getTextOfLatestToast());
        type(screen.get(), R.id.critical_flow, "10");
        press(screen.get(), "Send");
        assertArrayEquals(pressureFrame(6, 15, 22, 30, 10), written(line, SETTINGS, 1));

        // Changing only the start to 07:45 sends a frame in which only bytes 9 and 10 differ.
        screen.get().findViewById(R.id.from_time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 45);
        pick(DialogInterface.BUTTON_POSITIVE);
        press(screen.get(), "Send");
        assertArrayEquals(pressureFrame(7, 45, 22, 30, 10), written(line, SETTINGS, 2));
    }

    @Test
    public void surgeFlowStartsFromTheControllersHysteresisAndWritesItBack() {
        // hysteresis(12, 0, 5, 20, 15, 3) fills the fields as expected 12, high 20, low 15, ignore
        // 5 and delay 3, and goes back in argument order: 12 as a float, then five bytes.
        ControllerStandIn orchard = new ControllerStandIn(ADDRESS, "FCR2Orchard").readings(0, 0, 0, 0, 0, 0)
                .hysteresis(12, 0, 5, 20, 15, 3).weekly(0, 0);
        ActivityController<Activity> screen = openSetup(orchard, R.id.open_surge);
        assertEquals(12, ((SeekBar) screen.get().findViewById(R.id.expected_flow_sb)).getProgress());
        assertEquals("12 20 15 5 3", ((TextView) screen.get().findViewById(R.id.expected_flow_et)).getText() + " "
                + ((TextView) screen.get().findViewById(R.id.high_flow_et)).getText() + " "
                + ((TextView) screen.get().findViewById(R.id.low_flow_et)).getText() + " "
                + ((TextView) screen.get().findViewById(R.id.ignore_flow_et)).getText() + " "
                + ((TextView) screen.get().findViewById(R.id.delay_time_et)).getText());

        ((SeekBar) screen.get().findViewById(R.id.high_flow_sb)).setProgress(30);
        // Setting the high bar to 30 changes only the byte that held 20, which becomes 40; every
        // other value goes back as it was read.
        press(screen.get(), "Send");
        assertArrayEquals(frame(9).putFloat(12).put(new byte[]{0, 5, 40, 15, 3}).array(), written(orchard, SETTINGS, 1));
    }

    @Test
    public void rainOffSendsTheDaysToThePickedDateAndCancelSendsNone() {
        ControllerStandIn orchard = new ControllerStandIn(ADDRESS, "FCR2Orchard").readings(0, 0, 0, 0, 0, 0)
                .status(0, 3).weekly(0, 0);
        ActivityController<Activity> screen = openSetup(orchard, R.id.open_rain_off);
        // With status(0, 3), the end date must start three days from today.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, 3);
        assertEquals(new SimpleDateFormat("dd / MM / yyyy", Locale.US).format(date.getTime()),
                ((TextView) screen.get().findViewById(R.id.end_date)).getText().toString());

        // date already stands at today + 3, so adding 7 picks today + 10.
        date.add(Calendar.DATE, 7);
        screen.get().findViewById(R.id.end_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        pick(DialogInterface.BUTTON_POSITIVE);
        press(screen.get(), "Send");
        byte[] command = written(orchard, COMMANDS, 1);
        // Command 8 carries the day count at byte 11: 10 for the picked date, and 0 after
        // cancelling.
        assertEquals(8, command[0]);
        assertEquals(10, command[11]);

        press(screen.get(), "Cancel rain off");
        command = written(orchard, COMMANDS, 2);
        assertEquals(8, command[0]);
        assertEquals(0, command[11]);
    }

    @Test
    public void manualVolumeIsSentInLitresAndBlankSendsNothing() {
        ControllerStandIn orchard = new ControllerStandIn(ADDRESS, "FCR2Orchard").readings(0, 0, 0, 2, 0, 0).weekly(0, 0);
        ActivityController<Activity> screen = openSetup(orchard, R.id.open_manual);
        // Total unit 2 in the readings makes the manual volume show in gal.
        assertEquals("gal", ((TextView) screen.get().findViewById(R.id.total_unit_manual)).getText().toString());

        // A blank field and a lone "." must both send nothing and keep the screen open.
        press(screen.get(), "Send");
        type(screen.get(), R.id.manual_flow, ".");
        press(screen.get(), "Send");
        runFor(100);
        assertEquals(0, orchard.writes(COMMANDS));
        assertFalse(screen.get().isFinishing());

        type(screen.get(), R.id.manual_flow, "264.17205");
        press(screen.get(), "Send");
        byte[] command = written(orchard, COMMANDS, 1);
        assertEquals(6, command[0]);
        // 264.17205 gal is 1000 L, which command 6 carries as a float at offset 7.
        assertEquals(1000f, ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN).getFloat(7), 0.01f);
    }

    @Test
    public void cyclicProgramIsPrefilledWrittenAndShownAfterProgramming() {
        // 2000 L prefills the volume as 2.0, and the two-day repeat prefills 2 with day mode
        // checked.
        ControllerStandIn orchard = new ControllerStandIn(ADDRESS, "FCZ2Orchard").readings(0, 0, 0, 0, 0, 0)
                .cyclic(2000, 2, 0, 0, 1, 6, 30);
        ActivityController<Activity> screen = openSetup(orchard, R.id.open_cyclic);
        assertEquals("2.0", ((TextView) screen.get().findViewById(R.id.et_volume)).getText().toString());
        assertEquals("2", ((TextView) screen.get().findViewById(R.id.repeat_duration)).getText().toString());
        assertTrue(((RadioButton) screen.get().findViewById(R.id.day)).isChecked());

        // The test enters a volume of 3, hour mode, a repeat of 12 and a start at 07:45.
        type(screen.get(), R.id.et_volume, "3");
        ((RadioButton) screen.get().findViewById(R.id.hour)).setChecked(true);
        type(screen.get(), R.id.repeat_duration, "12");
        screen.get().findViewById(R.id.time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(7, 45);
        pick(DialogInterface.BUTTON_POSITIVE);
        press(screen.get(), "Send");

        // The expected frame has 3000 as a float at 0, 0x80 at byte 4, the repeat of 12 at byte 6,
        // 1 at byte 8, and start hour 7 and minute 45 at bytes 9 and 10, with every other byte 0.
        assertArrayEquals(frame(20).putFloat(3000).put((byte) 0x80).put(6, (byte) 12).put(8, (byte) 1)
                .put(9, (byte) 7).put(10, (byte) 45).array(), written(orchard, PROGRAM, 1));
        ActivityController<IrrigationSelectionActivity> shown = startNext(screen);
        // The overview started after sending gets after_programing set to true and must list the
        // new repeat.
        assertTrue(shown.get().getIntent().getBooleanExtra("after_programing", false));
        idleUntil(() -> screenText(shown.get()).contains("Every 12 Hours\n"));
    }

    @Test
    public void cyclicStartCarriesMinutesIntoTheHourAndTheHourIntoTheNextDay() throws InterruptedException {
        // The phone's clock reads 20:50 (its time zone set so), and the program repeats every
        // 3 hours and 10 minutes: the prefilled start is 00:00 the next day.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Waits until no more than 45 s of the current UTC minute have passed, leaving the
            // rest of that minute for the test so the clock stays at 20:50 throughout.
            while (ZonedDateTime.now(ZoneOffset.UTC).getSecond() > 45) {
                Thread.sleep(1000);
            }
            ZonedDateTime utc = ZonedDateTime.now(ZoneOffset.UTC);
            // Computes the minutes to add to UTC for a local time of 20:50, kept within -720 to
            // 719. At UTC 03:10: 1250 - 190 + 720 = 1780, mod 1440 is 340, less 720 is -380, and
            // 03:10 - 6:20 = 20:50.
            int offset = Math.floorMod(20 * 60 + 50 - utc.getHour() * 60 - utc.getMinute() + 720, 1440) - 720;
            // A fixed-offset zone whose ID is only a label; from here on Calendar.getInstance
            // reads 20:50.
            TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "20:50"));
            ControllerStandIn orchard = new ControllerStandIn(ADDRESS, "FCZ2Orchard").readings(0, 0, 0, 0, 0, 0)
                    .cyclic(2000, 0, 3, 10, 0, 6, 30);
            ActivityController<Activity> screen = openSetup(orchard, R.id.open_cyclic);
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            // 20:50 plus 3:10 lands on midnight, shown as 12:00 AM on tomorrow's date.
            assertEquals("12:00 AM", ((TextView) screen.get().findViewById(R.id.time)).getText().toString());
            assertEquals(new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(tomorrow.getTime()),
                    ((TextView) screen.get().findViewById(R.id.date)).getText().toString());

            press(screen.get(), "Send");
            // Besides the volume and 0x80, only the 3 at byte 6 and the 1 at byte 8 are set, and
            // the start hour and minute are both 0.
            assertArrayEquals(frame(20).putFloat(2000).put((byte) 0x80).put(6, (byte) 3).put(8, (byte) 1).array(),
                    written(orchard, PROGRAM, 1));
        } finally {
            // Restores the default zone so that later tests in the same JVM see the real clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cyclicProgramNeedsEveryFieldAndAFutureDate() {
        ControllerStandIn orchard = new ControllerStandIn(ADDRESS, "FCZ2Orchard").readings(0, 0, 0, 0, 0, 0)
                .cyclic(2000, 2, 0, 0, 1, 6, 30);
        ActivityController<Activity> screen = openSetup(orchard, R.id.open_cyclic);

        // A blank repeat and a repeat of 200 must both get the same toast.
        type(screen.get(), R.id.repeat_duration, "");
        press(screen.get(), "Send");
        assertEquals("Parameter missing", ShadowToast.getTextOfLatestToast());
        type(screen.get(), R.id.repeat_duration, "200");
        press(screen.get(), "Send");
        assertEquals("more than a byte holds", "Parameter missing", ShadowToast.getTextOfLatestToast());

        type(screen.get(), R.id.repeat_duration, "2");
        // The picked date lies two days back, which must be refused as not in the future.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -2);
        screen.get().findViewById(R.id.date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        pick(DialogInterface.BUTTON_POSITIVE);
        press(screen.get(), "Send");
        assertEquals("The date have to be in future", ShadowToast.getTextOfLatestToast());
        runFor(100);
        // No refused Send may have reached the PROGRAM characteristic.
        assertEquals(0, orchard.writes(PROGRAM));
    }
}
