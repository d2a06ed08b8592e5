/*
 * Shows the stored settings without letting the user edit them: the scaled flow with its unit, and
 * the high-pressure time window when one is stored. The constructor formats everything as strings,
 * and onCreateView only places them, hiding the time row when no morning hour is set.
 */
package uk.co.gardaza.btlescan.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.FPCControlerData;

@SuppressLint("ValidFragment")
public class PressureDetailsFragment extends Fragment {

    private LinearLayout mTimeHighPressureLayout;
    private TextView mTimeHighPressure;
    private TextView mETCriticalFlow;

    /**
     * This is true when no morning hour is stored, and the time row is then hidden.
     */
    boolean mFirstTimeSet;

    private final float mFlow;

    private String mFlowUnit;

    private String mToTime;
    private String mFromTime;

    /**
     * Shows the stored values. The hub builds the fragment with this, and so does the framework
     * when it re-creates it.
     */
    public PressureDetailsFragment() {
        this(FPCControlerData.getInstance().getFPCFlowValue(), FPCControlerData.getInstance().getMornindPressureHour(),
                FPCControlerData.getInstance().getMornindPressureMin(), FPCControlerData.getInstance().getNightPressureHour(),
                FPCControlerData.getInstance().getNightPressureMin(), FPCControlerData.getInstance().getFlowView());
    }

    public PressureDetailsFragment(float FPCFlowValue, int FPCMorningHour, int FPCMorningMin,
                                   int FPCNightHour, int FPCNightMin, String FlowUnits) {

        // Only the morning hour decides whether a window exists. With 6:30 in the morning and 22:0
        // at night, the strings become 06:30 and 22:00.
        if (FPCMorningHour != -1) {

            this.mFirstTimeSet = false;

            mFromTime = addZiro(FPCMorningHour) + ":" + addZiro(FPCMorningMin);
            mToTime = addZiro(FPCNightHour) + ":" + addZiro(FPCNightMin);

        } else {
            this.mFirstTimeSet = true;
        }

        this.mFlow = FPCFlowValue;

        this.mFlowUnit = FlowUnits;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pressure_details_fragment, container, false);

        setTime(view);

        setFlowPressure(view);

        return view;
    }

    private void setFlowPressure(View view) {

        this.mETCriticalFlow = (TextView) view.findViewById(R.id.critical_flow);
        // The product is truncated after scaling: a flow of 2.5 with a factor of 4 shows 10,
        // followed by the unit and "or more".
        mETCriticalFlow.setText(String.valueOf((int)(mFlow * FPCControlerData.getInstance().getConverterFactorPressure())) +
                            " " + mFlowUnit + " or more");
    }

    private void setTime(View view) {

        this.mTimeHighPressureLayout = (LinearLayout) view.findViewById(R.id.high_pressure_time_layout);
        this.mTimeHighPressure = (TextView) view.findViewById(R.id.high_pressure_time);

        // With no stored window, the whole row is removed from the layout, not just left blank.
        if (mFirstTimeSet)
            this.mTimeHighPressureLayout.setVisibility(View.GONE);
        else
            this.mTimeHighPressure.setText(mFromTime + " - " + mToTime);
    }

    private String addZiro(int time) {
        // One-digit values get a leading zero, so 5 becomes 05.
        return (String.valueOf(time).length() < 2) ?  "0" + String.valueOf(time): String.valueOf(time);
    }
}
