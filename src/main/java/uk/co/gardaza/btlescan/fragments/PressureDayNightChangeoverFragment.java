/*
 * Lets the user pick a start time, an end time and a pressure value, and packs them into a
 * five-slot array for the host through getPressure. Times come in through the constructor and are
 * shown as zero-padded text, or as a placeholder when unset. Tapping either time opens a time
 * picker that changes it. The pressure field starts at the stored flow times the conversion
 * factor, and tapping the mode-change row asks the host, which must implement the change listener,
 * to switch fragments.
 */
package uk.co.gardaza.btlescan.fragments;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.FPCControlerData;
import uk.co.gardaza.btlescan.util.IPressureMethods;
import uk.co.gardaza.btlescan.util.OnPressureFragmentChangeListener;

@SuppressLint("ValidFragment")
public class PressureDayNightChangeoverFragment extends Fragment implements IPressureMethods{

    TextView mTVFromTime, mTVToTime;
    EditText mPressurET;

    LinearLayout mLLChangeModeLayout;

    /**
     * -1 means no time is chosen. Hour and minute are always set together, by checkIfProgramed or
     * by the time picker, so checking the hour is enough.
     */
    private int mFromHour = -1;
    private int mFromMinuts = -1;

    private int mToHour = -1;
    private int mToMinuts = -1;

    /**
     * This is the unscaled flow; it is multiplied by the conversion factor only when shown.
     */
    private float mFlow;
    private String mFromTime;
    private String mToTime;

    private OnPressureFragmentChangeListener mCallback;
    private float[] mPressureElements;
    private TextView mFlowView;

    /**
     * The framework re-creates the fragment with this, from the stored window and flow its host
     * passes.
     */
    public PressureDayNightChangeoverFragment() {
        this(FPCControlerData.getInstance().getMornindPressureMin(), FPCControlerData.getInstance().getMornindPressureHour(),
                FPCControlerData.getInstance().getNightPressureMin(), FPCControlerData.getInstance().getNightPressureHour(),
                FPCControlerData.getInstance().getFPCFlowValue());
    }

    public PressureDayNightChangeoverFragment(int FPCMorningMin, int FPCMorningHour, int FPCNightMin, int FPCNightHour, float FPCFlowValue) {

        // Both time strings are built here, before any view exists, and are put on screen in
        // onCreateView.
        mFromTime = checkIfProgramed(FPCMorningMin, FPCMorningHour, Pressure.FTOMTIME);
		mToTime = checkIfProgramed(FPCNightMin, FPCNightHour, Pressure.TOTIME);
        this.mFlow = FPCFlowValue;

        // A new float array holds zeros, so slots 1 to 4 read 0 until a full window is reported.
        this.mPressureElements = new float[5];
    }

    private String checkIfProgramed(int fpcMorningMin, int fpcMorningHour, Pressure fildOfTime) {

        String time = "";

        // If either part is -1, the slot shows a placeholder and its fields stay -1. Otherwise,
        // hour 7 and minute 5 give 07:05 and are stored in the from or to fields chosen by
        // fildOfTime.
        if (fpcMorningHour == -1 || fpcMorningMin == -1)
            time = "##:##";
        else {
        	time =  addZiro(fpcMorningHour) + ":" + addZiro(fpcMorningMin);
            // if not default place holder
            if (fildOfTime == Pressure.FTOMTIME) {
            	mFromHour = fpcMorningHour;
            	mFromMinuts = fpcMorningMin;
            } else {
            	mToHour =  fpcMorningHour;
            	mToMinuts =  fpcMorningMin;
            }
        }
        return time;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_pressure_d_n_changeover, container, false);

        this.mTVFromTime = (TextView) view.findViewById(R.id.from_time);
        this.mTVToTime = (TextView) view.findViewById(R.id.to_time);

        this.mTVFromTime.setText(mFromTime);
        this.mTVToTime.setText(mToTime);

        setOnClickToTextView();

        this.mLLChangeModeLayout = (LinearLayout) view.findViewById(R.id.change_mode_layout);
        setChangeModeListener();

        this.mPressurET = (EditText)view.findViewById(R.id.critical_flow);
        // The cast truncates mFlow before the multiplication, so a stored 2.9 is scaled as 2.
        mPressurET.setText(String.valueOf((int)mFlow * FPCControlerData.getInstance().getConverterFactorPressure()));

        this.mFlowView = (TextView)view.findViewById(R.id.float_pressure);
        mFlowView.setText(FPCControlerData.getInstance().getFlowView());

        return view;
    }

    private void setChangeModeListener() {
        this.mLLChangeModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onSwitchFragment();
            }
        });
    }

 /* Callback retrofiting */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException naming the context.
            mCallback = (OnPressureFragmentChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }
/* Callbak retrofiting end */

    private void setOnClickToTextView() {

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                setTime(view);
            }
        };

        // One listener serves both time views; setTime tells them apart by view id.
        this.mTVToTime.setOnClickListener(listener);
        this.mTVFromTime.setOnClickListener(listener);
    }

    private void setTime(final View view) throws ClassCastException{

        // The picker opens at the current time of day, in 24-hour mode.
        Calendar mcurrentTime = Calendar.getInstance();
        final int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        final int minute = mcurrentTime.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                ((TextView)view).setText(addZiro(selectedHour) + ":" + addZiro(selectedMinute));

                // Any view other than from_time is treated as the end time.
                if (view.getId() == R.id.from_time) {
                    mFromMinuts = selectedMinute;
                    mFromHour = selectedHour;
                }else {
                    mToMinuts = selectedMinute;
                    mToHour = selectedHour;
                }
            }
        }, hour, minute, true);

        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }

    private String addZiro(int time) {
        // One-digit values get a leading zero: 7 gives 07, and 12 stays 12.
        return (String.valueOf(time).length() < 2) ?  "0" + String.valueOf(time): String.valueOf(time);
    }

    @Override
    public float[] getPressure() throws ClassCastException {

        // Slot 0 stays -1 unless both ends of the window are set and the field is not blank. When
        // that holds, slots 0 to 4 get the pressure, from minute, from hour, to minute and to
        // hour; when it fails, slots 1 to 4 keep what the last successful call wrote.
        mPressureElements[0] = -1.0F;

		if (mFromHour != -1 && mToHour != -1
				&& mPressurET.getText().toString().trim().length() > 0) {
			// The number taken is the shown one, already scaled by the conversion factor.
			mPressureElements[0] = Float.valueOf(mPressurET.getText().toString());
			mPressureElements[1] = mFromMinuts;
			mPressureElements[2] = mFromHour;
			mPressureElements[3] = mToMinuts;
			mPressureElements[4] = mToHour;
		}

        return mPressureElements;
    }


}
