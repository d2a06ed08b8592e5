/*
 * Collects a weekly irrigation program: day toggles built once their row is laid out, start times
 * from a time dialog into an adapter-backed list, and a volume in the controller's total unit.
 * sendWeeklyProgram checks the inputs and packs the frame. It then queues the write through the
 * Sender on DeviceControlActivity's static table and service, and opens
 * IrrigationSelectionActivity with the flag that reads the program back.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.WorkingProgramListAdapter;
import uk.co.gardaza.btlescan.fragments.IrrigationWeeklyFragment;
import uk.co.gardaza.btlescan.util.DesignFactory;
import uk.co.gardaza.btlescan.util.HourMinuteProgram;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.NoCardControllerData;
import uk.co.gardaza.btlescan.util.Sender;

/**
 * Weekly program screen: the days, the volume and up to six start times, written as one 20-byte
 * frame to the program characteristic in the layout IrrigationControlerData.setIrrigationData
 * reads: [0-3] litres, [4] day bits, [5-16] six hour/minute pairs with 0xFF for an empty slot.
 */
public class WeeklyProgramActivity extends AppCompatActivity implements WorkingProgramListAdapter.ListOperation {

    /**
     * Six slots fill bytes 5 to 16 of the frame; the add button is disabled at this count.
     */
    private static final int MAX_START_TIMES = 6;

    /**
     * Monday first, as IrrigationWeeklyFragment.DAYS_NAME.
     */
    private final ArrayList<ToggleButton> mDayToggles = new ArrayList<>();
    /**
     * Shared with the adapter that lists it, so notifyDataSetChanged after a change redraws the
     * list.
     */
    private final ArrayList<HourMinuteProgram> mStartTimes = new ArrayList<>();
    private WorkingProgramListAdapter mStartTimesAdapter;
    private EditText mETVolume;
    private TextView mTotalUnit;
    private View mAddTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_program);
        mETVolume = (EditText) findViewById(R.id.et_volume);
        mTotalUnit = (TextView) findViewById(R.id.total_volume_unit);
        mTotalUnit.setText(NoCardControllerData.getInstance().getTotalUnits());
        mAddTime = findViewById(R.id.add_time);
        mStartTimesAdapter = new WorkingProgramListAdapter(this, 0, mStartTimes);
        mStartTimesAdapter.registerToCallBack(this);
        ((ListView) findViewById(R.id.program_list)).setAdapter(mStartTimesAdapter);
        initDayToggles((LinearLayout) findViewById(R.id.toggle_grid_days));
    }

    /**
     * The toggles are sized from the row's width, known once it is laid out.
     */
    private void initDayToggles(final LinearLayout daysRow) {
        daysRow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the toggles are added only on the first layout pass and not
                // again when adding them lays the row out anew.
                daysRow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                for (String day : IrrigationWeeklyFragment.DAYS_NAME) {
                    FrameLayout toggle = DesignFactory.getInstance(WeeklyProgramActivity.this)
                            .createSingleToggleButton(day, R.drawable.border_selector_green, daysRow.getMeasuredWidth());
                    mDayToggles.add((ToggleButton) toggle.getChildAt(0));
                    daysRow.addView(toggle);
                }
            }
        });
    }

    public void addStartTime(View view) {
        Calendar currentTime = Calendar.getInstance();
        TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The picker's 24-hour values, 0-23 and 0-59, fit in a byte.
                mStartTimes.add(new HourMinuteProgram((byte) selectedHour, (byte) selectedMinute));
                mStartTimesAdapter.notifyDataSetChanged();
                // After the sixth time the button is disabled, keeping the list within the frame's
                // slots.
                mAddTime.setEnabled(mStartTimes.size() < MAX_START_TIMES);
            }
        }, currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), true);
        timePicker.setTitle("Select Time");
        timePicker.show();
    }

    @Override
    public void onDeletePressed(int position) {
        // A delete leaves room for one more time, so adding is allowed again.
        mAddTime.setEnabled(true);
    }

    public void sendWeeklyProgram(View view) {
        final byte dayBits = dayBits();
        // Any missing part stops the send: no day chosen, no start time, or an empty volume.
        if (dayBits == 0 || mStartTimes.isEmpty() || mETVolume.getText().toString().trim().length() == 0) {
            Toast.makeText(this, "Parameter missing", Toast.LENGTH_SHORT).show();
            return;
        }
        final byte[] bytes = new byte[20];
        // The entered volume is divided by the unit's factor to give litres; with a factor of 1,
        // an entry of 500 is written as 500.0f in bytes 0-3. Text that is not a number throws
        // NumberFormatException from Float.valueOf.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putFloat(0, (float) (Float.valueOf(mETVolume.getText().toString())
                / IrrigationControlerData.getInstance().getConverterFactorLiter(mTotalUnit.getText().toString())));
        bytes[4] = dayBits;
        // All six slots start at 0xFF (byte -1), so unused ones read as empty; bytes 17-19 stay
        // zero.
        Arrays.fill(bytes, 5, 17, (byte) -1);
        for (int i = 0; i < mStartTimes.size(); i++) {
            // Slot i takes bytes 5+2i and 6+2i, so the third time (i=2) lands in bytes 9 and 10.
            bytes[5 + 2 * i] = mStartTimes.get(i).hourToSend;
            bytes[6 + 2 * i] = mStartTimes.get(i).minutToSend;
        }
        // Characteristic 0 of the first service is the program characteristic that
        // IrrigationSelectionActivity reads back.
        Sender.getInstance(this).addToSenderQueue(new WriteGattMethod(bytes,
                DeviceControlActivity.m_ServiceTable.get(0).get(0), DeviceControlActivity.mBluetoothLeService));
        Toast.makeText(this, "Send data", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, IrrigationSelectionActivity.class);
        intent.putExtra(CyclicProgramActivity.AFTER_PROGRAMING, true);
        startActivity(intent);
        // Finishing removes the form, so back from the overview does not return to it.
        finish();
    }

    /**
     * The controller's week starts on Saturday: bit 0 Saturday, bit 1 Sunday, bit 2 Monday, ...,
     * bit 6 Friday. Bit 7 stays clear, which marks a weekly program.
     */
    private byte dayBits() {
        int bits = 0;
        for (int day = 0; day < mDayToggles.size(); day++) {
            if (mDayToggles.get(day).isChecked()) {
                // Toggle 0 is Monday, so (0+2)%7 sets bit 2; Saturday (5) gives bit 0 and Sunday
                // (6) gives bit 1. Monday and Wednesday together give 4 | 16 = 20.
                bits |= 1 << ((day + 2) % 7);
            }
        }
        // At most seven bits are set, so the value fits in a byte without touching its sign bit.
        return (byte) bits;
    }
}
