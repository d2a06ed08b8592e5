/*
 * Exercises the irrigation screens reached from the hub's setup button: the overview that shows a
 * weekly or cyclic program, and the weekly program screen that writes a new one. Helpers open
 * these screens in order, work the day toggles and the start-time list, and send with a volume of
 * 1.5 while watching the PROGRAM write count. Each sent frame is read back through the
 * IrrigationControlerData singleton, which holds whatever was last set into it. The tests rely on
 * a volume float at offset 0, the day bits at byte 4 and six hour-and-minute pairs starting at
 * byte 5.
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
import static uk.co.gardaza.btlescan.standin.AppHost.waitForCard;
import static uk.co.gardaza.btlescan.standin.ControllerStandIn.PROGRAM;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.standin.ControllerStandIn;
import uk.co.gardaza.btlescan.util.HourMinuteProgram;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;

@RunWith(RobolectricTestRunner.class)
public class IrrigationTest {

    private static final String ADDRESS = "00:1A:7D:00:00:31";
    /**
     * Day bits as the controller reads them: Monday is bit 2 and Wednesday bit 4. The weekend test
     * shows that the last two toggles take bits 0 and 1.
     */
    private static final int MONDAY = 1 << 2, WEDNESDAY = 1 << 4;

    /**
     * Opens the hub for that controller, waits for its card and clicks setup, then gives the
     * overview that starts 100 ms of looper time before it is read.
     */
    private static ActivityController<Activity> openOverview(ControllerStandIn controller) {
        prepare();
        ActivityController<DeviceControlActivity> hub = openHub(controller);
        waitForCard(hub);
        hub.get().findViewById(R.id.setup).performClick();
        ActivityController<Activity> overview = startNext(hub);
        runFor(100);
        return overview;
    }

    /**
     * A weekly program of 1000 with Monday and one start at 06:00, which serves as the
     * controller's state before each test writes its own.
     */
    private static ControllerStandIn weeklyOrchard() {
        return new ControllerStandIn(ADDRESS, "FCR2Orchard").readings(0, 0, 0, 0, 0, 0).weekly(1000, MONDAY, 6, 0);
    }

    /**
     * Opens the weekly program screen through the overview's open_weekly button and gives it 100
     * ms to load.
     */
    private static ActivityController<Activity> openWeeklyProgram(ControllerStandIn orchard) {
        ActivityController<Activity> overview = openOverview(orchard);
        overview.get().findViewById(R.id.open_weekly).performClick();
        ActivityController<Activity> screen = startNext(overview);
        runFor(100);
        return screen;
    }

    /**
     * The day toggles of the screen, Monday first.
     */
    private static List<ToggleButton> dayToggles(Activity screen) {
        List<ToggleButton> toggles = new ArrayList<>();
        collectToggles(screen.findViewById(R.id.toggle_grid_days), toggles);
        return toggles;
    }

    /**
     * Walks the view tree depth first, so the toggles come out in layout order, which is the order
     * dayToggles indexes by.
     */
    private static void collectToggles(View view, List<ToggleButton> toggles) {
        if (view instanceof ToggleButton) {
            toggles.add((ToggleButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectToggles(((ViewGroup) view).getChildAt(i), toggles);
            }
        }
    }

    private static void addStartTime(Activity screen, int hour, int minute) {
        // The time picker that the button opens is also an AlertDialog, so its positive button
        // confirms the updated time. runFor(40) lets the list redraw before the next step.
        press(screen, "Add start time");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(40);
    }

    /**
     * Clicks the delete image in the list row at that position, counted from 0 among the rows
     * shown now.
     */
    private static void deleteStartTime(Activity screen, int position) {
        ((ListView) screen.findViewById(R.id.program_list)).getChildAt(position).findViewById(R.id.delete_image).performClick();
        runFor(40);
    }

    /**
     * The write count is taken before Send, so the wait ends on this send's write and not on an
     * earlier one. The method returns the last bytes written.
     */
    private static byte[] send(Activity screen, ControllerStandIn controller) {
        ((TextView) screen.findViewById(R.id.et_volume)).setText("1.5");
        int writes = controller.writes(PROGRAM);
        press(screen, "Send");
        idleUntil(() -> controller.writes(PROGRAM) > writes);
        return controller.value(PROGRAM);
    }

    /**
     * Varargs turn a written list of flags into the boolean[] that assertArrayEquals needs.
     */
    private static boolean[] days(boolean... days) {
        return days;
    }

    @Test
    public void weeklyOverviewShowsDaysAndStartTimesAndPauseReachesTheController() {
        // Monday and Wednesday, bits 2 and 4, must show as toggles 0 and 2 checked, with the two
        // starts in 12-hour text.
        ControllerStandIn orchard = new ControllerStandIn(ADDRESS, "FCR2Orchard").readings(0, 0, 0, 0, 0, 0)
                .weekly(2000, MONDAY | WEDNESDAY, 6, 30, 18, 0);
        ActivityController<Activity> overview = openOverview(orchard);

        List<ToggleButton> toggles = dayToggles(overview.get());
        boolean[] checked = new boolean[7];
        for (int day = 0; day < 7; day++) {
            checked[day] = toggles.get(day).isChecked();
        }
        assertArrayEquals(days(true, false, true, false, false, false, false), checked);
        assertTrue(screenText(overview.get()).contains("START1\n06:30 AM\nSTART2\n06:00 PM\n"));

        // Pause must produce exactly one PROGRAM write of 20 bytes, all zero except byte 6, which
        // is -1.
        overview.get().findViewById(R.id.pause).performClick();
        idleUntil(() -> orchard.writes(PROGRAM) == 1);
        byte[] pause = new byte[20];
        pause[6] = -1;
        assertArrayEquals(pause, orchard.value(PROGRAM));
    }

    @Test
    public void cyclicOverviewShowsWhenTheProgramIsWorking() {
        // With status(6, 0) the overview must show Working Now in place of the repeat line.
        ActivityController<Activity> overview = openOverview(new ControllerStandIn(ADDRESS, "FCZ2Orchard")
                .readings(0, 0, 0, 0, 0, 0).cyclic(2000, 2, 0, 0, 0, 6, 30).status(6, 0));

        String shown = screenText(overview.get());
        assertTrue(shown, shown.contains("Working Now\n"));
        assertFalse(shown, shown.contains("Every 2 Days\n"));
    }

    @Test
    public void weeklyProgramReachesTheControllerAndTheOverviewShowsIt() {
        ControllerStandIn orchard = weeklyOrchard();
        ActivityController<Activity> screen = openWeeklyProgram(orchard);
        List<ToggleButton> toggles = dayToggles(screen.get());
        // Toggles 0 and 4 are picked, then starts at 06:00, 12:30 and 20:15 with 12:30 deleted, so
        // the frame must carry those two days and 06:00 and 08:15 PM.
        toggles.get(0).performClick();
        toggles.get(4).performClick();
        addStartTime(screen.get(), 6, 0);
        addStartTime(screen.get(), 12, 30);
        addStartTime(screen.get(), 20, 15);
        deleteStartTime(screen.get(), 1);

        byte[] program = send(screen.get(), orchard);
        // The 1.5 typed into the volume field arrives as the float 1500 at offset 0,
        // little-endian.
        assertEquals(1500f, ByteBuffer.wrap(program).order(ByteOrder.LITTLE_ENDIAN).getFloat(0), 0.01f);
        // Parses the written frame through IrrigationControlerData to check the days and start
        // times it carries.
        IrrigationControlerData.getInstance().setIrrigationData(program);
        assertTrue(IrrigationControlerData.getInstance().isWeekly());
        assertArrayEquals(days(true, false, false, false, true, false, false), IrrigationControlerData.getInstance().getDaysToWork());
        List<String> times = new ArrayList<>();
        for (HourMinuteProgram time : IrrigationControlerData.getInstance().getProgramUnits()) {
            times.add(time.getTimeOfProgram());
        }
        assertEquals("[06:00 AM, 08:15 PM]", times.toString());

        // Sending leads on to the overview, which must list the new starts once it has read them.
        ActivityController<Activity> overview = startNext(screen);
        idleUntil(() -> screenText(overview.get()).contains("START1\n06:00 AM\nSTART2\n08:15 PM\n"));
    }

    @Test
    public void weekendDaysAreTheLowBits() {
        ControllerStandIn orchard = weeklyOrchard();
        ActivityController<Activity> screen = openWeeklyProgram(orchard);
        List<ToggleButton> toggles = dayToggles(screen.get());
        // Toggles 5 and 6 are the last two, and their bits are 0 and 1, giving 0b11 in byte 4.
        toggles.get(5).performClick();
        toggles.get(6).performClick();
        addStartTime(screen.get(), 7, 0);

        byte[] program = send(screen.get(), orchard);
        assertEquals(0b11, program[4]);
        IrrigationControlerData.getInstance().setIrrigationData(program);
        assertArrayEquals(days(false, false, false, false, false, true, true), IrrigationControlerData.getInstance().getDaysToWork());
    }

    @Test
    public void sixStartTimesAtMostAndEmptySlotsAreMarked() {
        ControllerStandIn orchard = weeklyOrchard();
        ActivityController<Activity> screen = openWeeklyProgram(orchard);
        dayToggles(screen.get()).get(2).performClick();
        // Six starts fill every slot, which disables the add button; deleting the 01:00 start
        // enables it again.
        for (int hour = 1; hour <= 6; hour++) {
            addStartTime(screen.get(), hour, 0);
        }
        assertFalse(screen.get().findViewById(R.id.add_time).isEnabled());
        deleteStartTime(screen.get(), 0);
        assertTrue(screen.get().findViewById(R.id.add_time).isEnabled());

        byte[] program = send(screen.get(), orchard);
        // Bytes 5 to 16 hold six hour-and-minute pairs: the five kept starts from 02:00 to 06:00,
        // then -1, -1 for the free slot.
        assertArrayEquals(new byte[]{2, 0, 3, 0, 4, 0, 5, 0, 6, 0, -1, -1}, java.util.Arrays.copyOfRange(program, 5, 17));
    }

    @Test
    public void programWithoutDaysIsNotSent() {
        ControllerStandIn orchard = weeklyOrchard();
        ActivityController<Activity> screen = openWeeklyProgram(orchard);
        addStartTime(screen.get(), 7, 0);
        ((TextView) screen.get().findViewById(R.id.et_volume)).setText("1.5");

        // With no day toggled, the screen must refuse with a toast and still have written nothing
        // after 100 ms.
        press(screen.get(), "Send");
        runFor(100);
        assertEquals("Parameter missing", ShadowToast.getTextOfLatestToast());
        assertEquals(0, orchard.writes(PROGRAM));
    }
}
