/*
 * Screen for editing a cyclic irrigation program: volume, a repeat period in days or hours, and a
 * start date and time. When the stored program is not weekly, onCreate prefills the fields from
 * the IrrigationControlerData singleton. Later the pickers overwrite mFromHour, mFromMinutes and
 * mDateToStart. openFinishScreen validates the fields and packs them into a 20-byte frame. It
 * queues that frame to Sender as a WriteGattMethod on the first characteristic of the first
 * service in DeviceControlActivity.m_ServiceTable, then opens IrrigationSelectionActivity with
 * AFTER_PROGRAMING set to true.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.NoCardControllerData;
import uk.co.gardaza.btlescan.util.Sender;

public class CyclicProgramActivity extends AppCompatActivity {

    /**
     * Intent extra key that openFinishScreen sets to true when it opens
     * IrrigationSelectionActivity.
     */
    public static final String AFTER_PROGRAMING = "after_programing";
    private EditText mETVolume;
    private TextView mTotalUnit;
    TextView mTVFromTime;
    TextView mTVFromDate;
    TextView mTVTotalValue;
    EditText mRepeatDuration;

    /**
     * Start time in 24-hour form, written by initTime and setTimeView and sent as bytes 9 and 10;
     * validSettings treats -1 as unset.
     */
    private int mFromHour;
    private int mFromMinutes;

    /**
     * Start date; null until initDate or the date picker sets it, and validSettings rejects null.
     */
    private Date mDateToStart;
    RadioGroup mDayHourRG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cyclic_program);
        // The views must be bound before the prefill below, which writes into them.
        initViews();

        // In the weekly case nothing is prefilled and mDateToStart stays null, so sending fails as
        // "Parameter missing" until a date is picked.
        if (!IrrigationControlerData.getInstance().isWeekly()) {
            // Converts the stored quantity to the displayed unit and rounds it to one decimal,
            // e.g. 1234 with "gal" gives 325.988…, shown as "326.0".
            mETVolume.setText("" + round(bit2TotalUnit(IrrigationControlerData.getInstance().getQuantity()), 1));
            initRepeatDuration();
            initTime();
            mTVTotalValue.setText(NoCardControllerData.getInstance().getTotalUnits());

        }
    }

    private void initTime() {
        Calendar currentTime = Calendar.getInstance();
        int hour = currentTime.get(Calendar.HOUR_OF_DAY);
        int minute = currentTime.get(Calendar.MINUTE);

        int dayOffSet = 0;

        // Start time is now plus the stored offsets.
        hour += IrrigationControlerData.getInstance().getCyclicEveryHoursToStart();
        minute += IrrigationControlerData.getInstance().getCyclicEveryMinutsToStart();

        // Minutes of 60 and above carry one hour, e.g. 50 + 15 = 65 gives 5 minutes and hour + 1.
        // This carry comes before the day check.
        int houratOffSet = 0;
        int minutesOffSet = 0;
        if (minute >= 60)
            houratOffSet = 1;
        // Minutes past the hour roll over into the next hour
        if (minute >= 60) minutesOffSet -= 60;
        hour += houratOffSet;

        // An hour of 24 and above drops by 24 and adds a day, e.g. 22 + 3 = 25 gives 1 the next
        // day.
        if (hour >= 24)
            dayOffSet = 1;
        if (hour >= 24) hour -= 24;

        // minutesOffSet is -60 after a carry and 0 otherwise, so the stored minute drops back
        // under 60 for a single carry.
        this.mFromMinutes = minutesOffSet + minute;
        this.mFromHour = hour;

        // setTimeView writes the same two fields again and shows the time in 12-hour form.
        setTimeView(mTVFromTime, hour, minutesOffSet + minute);
        // The day carried by the hour roll-over is added to the stored days-to-start in initDate.
        initDate(dayOffSet);
    }

    private void initDate(int offSet) {
        Calendar currentTime = Calendar.getInstance();
        // The day offset and the stored days-to-start add up, e.g. 1 and 2 give a date three days
        // from today. The time of day stays at now.
        currentTime.add(Calendar.DATE, offSet + IrrigationControlerData.getInstance().getCyclicDaysToStart());
        Date futureDate = currentTime.getTime();
        this.mDateToStart = futureDate;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
        mTVFromDate.setText(sdf.format(futureDate));
    }

    /**
     * A day period takes priority over an hour period. When both are 0 the field stays empty and
     * no radio button is checked, so validSettings fails on the empty duration.
     */
    private void initRepeatDuration() {
        if (IrrigationControlerData.getInstance().getCyclicEveryDaysToStart() > 0) {
            mRepeatDuration.setText(String.valueOf(IrrigationControlerData.getInstance().getCyclicEveryDaysToStart()));
            findAndSelect(mDayHourRG.getTouchables(), "Days");
        }
        else if (IrrigationControlerData.getInstance().getCyclicEveryHoursToStart() > 0){
            mRepeatDuration.setText(String.valueOf(IrrigationControlerData.getInstance().getCyclicEveryHoursToStart()));
            findAndSelect(mDayHourRG.getTouchables(), "Hours");
        }
    }

    /**
     * Selects by the button's visible label, which must equal check exactly; with no match nothing
     * is checked.
     */
    private void findAndSelect(ArrayList<View> touchables, String check) {
        for (View view : touchables) {
            if (view instanceof RadioButton) {
                if(((RadioButton) view).getText().toString().equals(check)) {
                    ((RadioButton) view).setChecked(true);
                }
            }
        }
    }

    private void initViews() {
        mDayHourRG = (RadioGroup) findViewById(R.id.rg_day_or_hour);
        mTVFromTime = (TextView) findViewById(R.id.time);
        mTVFromDate = (TextView) findViewById(R.id.date);
        // mTVTotalValue and mTotalUnit both bind the same view id, so both name one TextView that
        // holds the unit label.
        mTVTotalValue = (TextView) findViewById(R.id.total_volume_unit);
        mETVolume = (EditText) findViewById(R.id.et_volume);
        mTotalUnit = (TextView) findViewById(R.id.total_volume_unit);
        mRepeatDuration = (EditText) findViewById(R.id.repeat_duration);

        // This label is later passed to getConverterFactorLiter in initQuantitySend, so it also
        // decides the conversion of the sent volume.
        mTotalUnit.setText(NoCardControllerData.getInstance().getTotalUnits());

        setTimeAndDateListeners();
    }

    /**
     * Tapping the time or date text opens a picker whose result is written back into the same
     * view.
     */
    private void setTimeAndDateListeners() {
        View.OnClickListener listenerTime = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTime(view);
            }
        };
        View.OnClickListener listenerDate = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDate(view);
            }
        };
        mTVFromTime.setOnClickListener(listenerTime);
        mTVFromDate.setOnClickListener(listenerDate);
    }

    public void dayOrHourSelect(View view) {
        ToggleButton selector;
        int selectorId = mDayHourRG.getCheckedRadioButtonId();
        selector = (ToggleButton) findViewById(selectorId);
    }

    /**
     * Scales, rounds half-up and scales back, e.g. round(2.345, 1) gives 23.45, then 23, then 2.3.
     * A negative number of places throws.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Multiplies by the factor for the current unit label, e.g. 1000 with "m³" gives 1.0. Any
     * other label returns the value unchanged.
     */
    private double bit2TotalUnit(double total) {
        switch (NoCardControllerData.getInstance().getTotalUnits()) {
            case "ft³":
                //ft3
                total *= 0.035314666721;
                break;
            case "m³":
                //m3
                total *= 0.001;
                break;
            case "gal":
                //gal
                total *= 0.26417205236;
                break;
            case "AI":
                //AI
                total *= 0.0000097285581853;
                break;
            case "AF":
                //AF
                total *= 0.00000081071318212;
                break;
        }
        return total;
    }

    /**
     * The picker opens at the current time in 12-hour mode (the false argument). The view must be
     * a TextView, because setTimeView casts it.
     */
    private void setTime(final View view) throws ClassCastException {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                setTimeView(view, selectedHour, selectedMinute);
            }
        }, hour, minute, false);
        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    /**
     * The fields keep 24-hour values and the text shows 12-hour time: 0 shows "12 AM", 12 shows
     * "12 PM" and 15 shows "03 PM".
     */
    private void setTimeView(View view, int selectedHour, int selectedMinute) {
        this.mFromMinutes = selectedMinute;
        this.mFromHour = selectedHour;
        // Hours 12 to 23 count as PM.
        boolean afterOrBefore12 = selectedHour > 11;
        selectedHour = selectedHour == 12 ? 24 : selectedHour;
        String PmString = afterOrBefore12 ? " PM" : " AM";
        selectedHour = afterOrBefore12 ? (selectedHour - 12) : selectedHour;
        selectedHour = selectedHour == 0 ? 12 : selectedHour;
        ((TextView) view).setText(addZiro(selectedHour) + ":" + addZiro(selectedMinute) + PmString);
    }

    /**
     * The picker opens on today, and the chosen date replaces mDateToStart at local midnight.
     */
    private void setDate(final View view) throws ClassCastException {
        Calendar currentTime = Calendar.getInstance();
        // The picker opens on today's local date.
        currentTime.setTimeZone(TimeZone.getDefault());
        int year = currentTime.get(Calendar.YEAR);
        int month = currentTime.get(Calendar.MONTH);
        int day = currentTime.get(Calendar.DATE);
        DatePickerDialog mDatePickerDialog;
        mDatePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                        // This Date constructor takes years since 1900 and a zero-based month,
                        // which matches the picker's zero-based month.
                        mDateToStart = new Date(year - 1900, month, dayOfMonth);
                        mTVFromDate.setText(sdf.format(mDateToStart));
                    }
                }, year, month, day);
        mDatePickerDialog.setTitle("Select Date");
        mDatePickerDialog.show();
    }

    /**
     * Pads single-digit values to two characters: 5 gives "05" and 12 stays "12".
     */
    private String addZiro(int time) {
        String timeWithZiro;
        if (String.valueOf(time).length() < 2) {
            timeWithZiro = "0" + String.valueOf(time);
        }
        else {
            timeWithZiro = String.valueOf(time);
        }
        return timeWithZiro;
    }

    public void returnToSelection(View view) {
        onBackPressed();
        this.finish();
    }

    /**
     * The date is checked before anything else is written. If initDateToSend rejects it, it shows
     * its own toast, and nothing is queued and the screen stays open.
     */
    public void openFinishScreen(View view) {
        if (validSettings()) {
            // Frame layout: bytes 0–3 hold the quantity float, byte 4 is set to 0x80, 5 holds the
            // repeat days, 6 the repeat hours, 8 the days until start, 9 the hour and 10 the
            // minute. All other bytes stay 0.
            byte[] bytes = new byte[20];
            bytes[4] = (byte) 0x80;
            if (initDateToSend(bytes)) {
                initTimeToSend(bytes);
                initQuantitySend(bytes);
                initCycleToSend(bytes);
                // Uses the first characteristic of the first service in the shared table held by
                // DeviceControlActivity, along with its service instance.
                WriteGattMethod writeGattMethod = new WriteGattMethod(bytes, DeviceControlActivity.m_ServiceTable.get(0).get(0), DeviceControlActivity.mBluetoothLeService);

                Sender.getInstance(this).addToSenderQueue(writeGattMethod);
                Toast.makeText(this, "Send data", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, IrrigationSelectionActivity.class);
                intent.putExtra(CyclicProgramActivity.AFTER_PROGRAMING, true);
                startActivity(intent);
                finish();
            }
        }
        else {
            Toast.makeText(this, "Parameter missing", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * All four checks must pass: a duration that parses as a byte, a non-null date, a volume that
     * parses as a float, and hour and minute not equal to -1.
     */
    private boolean validSettings() {
        boolean validSettings = true;
        boolean validDuration = mRepeatDuration.getText().toString().length() > 0 && isByte(mRepeatDuration.getText().toString());
        boolean validDate = mDateToStart != null;
        boolean validVolume = mETVolume.getText().toString().length() > 0 && isNumber(mETVolume.getText().toString());
        boolean validTime = mFromHour != -1 && mFromMinutes != -1;

        if (!(validDate && validDuration && validTime && validVolume)) {
            validSettings = false;
        }
        return validSettings;
    }

    /**
     * Float.valueOf accepts forms such as "1.5" and "1e3", so these pass as volumes.
     */
    private boolean isNumber(String s) {
        boolean result = true;
        try {
            Float.valueOf(s);
        } catch (NumberFormatException | ClassCastException e) {
            result = false;
        }
        return result;
    }

    /**
     * The repeat duration goes out as one byte, so it must be a whole number in -128..127.
     */
    private boolean isByte(String s) {
        boolean result = true;
        try {
            Byte.valueOf(s);
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    /**
     * A checked button with id hour fills byte 6, and any other checked button fills byte 5. If
     * none is checked, both bytes stay 0.
     */
    private void initCycleToSend(byte[] bytes) {
        for (View v : mDayHourRG.getTouchables()) {
            if ((v instanceof RadioButton)) {
                if (((RadioButton) v).isChecked()) {
                    if (v.getId() == R.id.hour) {
                        // validSettings has checked that the text is a whole number in -128..127.
                        bytes[6] = Byte.valueOf(mRepeatDuration.getText().toString());
                    }
                    else bytes[5] = Byte.valueOf(mRepeatDuration.getText().toString());
                }
            }
        }
    }

    /**
     * Compares against now minus one day, so a date at midnight today still passes even though it
     * is before now.
     */
    private boolean initDateToSend(byte[] bytes) {
        boolean sent = false;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        if (mDateToStart != null) {
            if (!mDateToStart.before(cal.getTime())) {
                // A whole number of calendar days from today. The byte cast keeps the low 8 bits,
                // so 200 days becomes -56.
                bytes[8] = (byte) daysBetween(Calendar.getInstance().getTime(), mDateToStart);
                sent = true;
            }
            else Toast.makeText(this, "The date have to be in future", Toast.LENGTH_SHORT).show();
        }
        return sent;
    }

    /**
     * Strips the time of day so that dates compare by calendar day in the default time zone.
     */
    public static Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * Steps the start forward one day at a time until it is no longer before the end. Today to the
     * day after tomorrow gives 2, and an end on the same day or earlier gives 0.
     */
    public long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);

        long daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Hours 0–23 and minutes 0–59 fit in a signed byte unchanged.
     */
    private void initTimeToSend(byte[] bytes) {
        bytes[9] = (byte) mFromHour;
        bytes[10] = (byte) mFromMinutes;
    }

    /**
     * ByteBuffer writes big-endian by default, so index 0 holds the most significant byte of the
     * IEEE 754 float.
     */
    private byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    private void initQuantitySend(byte[] bytes) {
        String volumeText = mETVolume.getText().toString();
        // validSettings has already checked that this text parses as a float.
        float volume = Float.valueOf(volumeText);
        // The volume is divided by the litre factor for the displayed unit label before it is
        // encoded as a float.
        byte[] quantityInBytes = float2ByteArray((float) (volume / IrrigationControlerData.getInstance().getConverterFactorLiter(mTotalUnit.getText().toString())));
        // Quantity is sent in little-endian byte order
        bytes[0] = quantityInBytes[3];
        bytes[1] = quantityInBytes[2];
        bytes[2] = quantityInBytes[1];
        bytes[3] = quantityInBytes[0];
    }
}
