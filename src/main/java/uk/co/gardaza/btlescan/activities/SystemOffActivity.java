/*
 * Sets or clears a rain-off period on the controller, a number of days during which the system
 * stays off. The end date starts at today plus the stored rain-off days and can be changed with a
 * date picker. setSystemOff turns that date into whole calendar days from today, and cancelRainOff
 * sends zero. Both write a 20-byte command, with 8 in byte 0 and the day count in byte 11, to
 * characteristic 2 of the first service through Sender, then go back.
 */
package uk.co.gardaza.btlescan.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.Sender;

public class SystemOffActivity extends AppCompatActivity {
    TextView mEndDate;
    private Date mFutureDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_off);
        mEndDate = (TextView) findViewById(R.id.end_date);
        initEndDate();
    }

    private void initEndDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy", Locale.US);
        Calendar futureCalc = Calendar.getInstance();
        // Example: a stored rain-off of 3 shows the date three days from today.
        futureCalc.add(Calendar.DATE, IrrigationControlerData.getInstance().getRainOff());
        mFutureDate = futureCalc.getTime();
        mEndDate.setText(sdf.format(mFutureDate));
    }

    public void setSystemOff(View view) {
        byte array [] = new byte [20];
        array[0] = 8;
        // An end date today or in the past yields 0, the same count cancelRainOff sends.
        long daiesOff = daysBetween(Calendar.getInstance().getTime(),mFutureDate);
        // Counts above 254 are sent as 255; for example, 300 becomes 255. The cast keeps the bit
        // pattern 0xFF even though Java reads that byte as -1.
        if (daiesOff > 254)
            daiesOff = 255;
        array[11] = (byte)daiesOff;
        WriteGattMethod writeGattMethod = new WriteGattMethod(array,DeviceControlActivity.m_ServiceTable.get(0).get(2),DeviceControlActivity.mBluetoothLeService);
        Sender.getInstance(this).addToSenderQueue(writeGattMethod);
        onBackPressed();
    }


    public void setDate(View view) throws ClassCastException {
        Calendar currentTime = Calendar.getInstance();
        int year = currentTime.get(Calendar.YEAR);
        int month = currentTime.get(Calendar.MONTH);
        int day = currentTime.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePickerDialog = new DatePickerDialog(SystemOffActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd / MM / yyyy", Locale.US);
                // This Date constructor takes years since 1900 and a zero-based month, which
                // matches DatePicker's zero-based month; the time is local midnight.
                mFutureDate = new Date(year - 1900,month,dayOfMonth);
                mEndDate.setText(sdf.format(mFutureDate));
            }
        }, year, month, day);
        mDatePickerDialog.setTitle("Select Date");
        mDatePickerDialog.show();
    }

    /**
     * Truncating both dates to local midnight makes daysBetween count calendar days rather than
     * 24-hour spans.
     */
    public static Calendar getDatePart(Date date){
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);                           // set cal to date
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    public long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = getDatePart(startDate);
        Calendar eDate = getDatePart(endDate);

        long daysBetween = 0;
        // Steps one calendar day at a time until the start reaches the end; for example, Monday
        // midnight to Thursday midnight gives 3. A start on or after the end gives 0.
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    public void cancelRainOff(View view) {
        byte array [] = new byte [20];
        array[0] = 8;
        // Zero days clears any running rain-off period on the controller.
        array[11] = 0;
        WriteGattMethod writeGattMethod = new WriteGattMethod(array,DeviceControlActivity.m_ServiceTable.get(0).get(2),DeviceControlActivity.mBluetoothLeService);
        Sender.getInstance(this).addToSenderQueue(writeGattMethod);
        onBackPressed();
    }
}
