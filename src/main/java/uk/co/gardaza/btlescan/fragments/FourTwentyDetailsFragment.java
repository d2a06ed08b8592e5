/*
 * Shows the minimum and maximum readings of a 4–20 controller in two text views. It reads both raw
 * pressures from the FourTwentyControlerData singleton and multiplies each by the singleton's
 * convert factor. The formatted number is followed by the unit text given through setFlow. setFlow
 * must be called before the view is created; otherwise each text ends in "null" from string
 * concatenation.
 */
package uk.co.gardaza.btlescan.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.FourTwentyControlerData;

public class FourTwentyDetailsFragment extends Fragment {


    /**
     * Unit suffix appended after each displayed value.
     */
    private String mflow;

    public FourTwentyDetailsFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.four_twenty_details, container, false);

        TextView minRes = (TextView) view.findViewById(R.id.min_res);
        TextView maxRes = (TextView) view.findViewById(R.id.max_res);

        initOnCreatViewParams(minRes, FourTwentyControlerData.getInstance().getFourPulsePressure());
        initOnCreatViewParams(maxRes, FourTwentyControlerData.getInstance().getTwentyPulsePressure());


        return view;
    }

    private void initOnCreatViewParams(TextView textView, float pulsePressure) {
        // The conversion factor is read fresh on each call, so both values use the factor current
        // at view creation.
        float pulsePressureAfterConventer = FourTwentyControlerData.getInstance().getConvertFactor() * pulsePressure;

        // The pattern allows up to three decimals, rounded, and drops trailing zeros: factor 2.5
        // times pressure 4 shows "10". With no required integer digit, values below one lose their
        // leading zero, so 0.5 shows as ".5".
        textView.setText(new DecimalFormat("###.###").format(pulsePressureAfterConventer) + " " + mflow);
    }

    public void setFlow(String flow) {
        mflow = flow;

    }
}
