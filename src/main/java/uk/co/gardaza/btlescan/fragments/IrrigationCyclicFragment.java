/*
 * Displays the cyclic irrigation schedule held in the IrrigationControlerData singleton. It shows
 * an "Every ..." interval line and a next-start line, and switches to a "Working Now" panel when
 * the cycle is running. onCreateView fills both text lines first, then looks up the sleep and work
 * layouts and the status text. initWorkOrNot comes last because workingView needs those fields.
 * workingView is public, but it only works after onCreateView has assigned the views.
 */
package uk.co.gardaza.btlescan.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;

public class IrrigationCyclicFragment extends Fragment {

    private LinearLayout mLayoutSleep, mLayoutWork;
    private TextView mCycleProgram, mProgramWorkText, mNextCyclicProgram;
    /**
     * Holds the same next-start text that is put on screen.
     */
    private String mProgramText;

    public IrrigationCyclicFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_irrigation_cyclec, container, false);

        initCyclicProgramTime(view);

        initCyclicNextProgramTime(view);

        mLayoutSleep = (LinearLayout) view.findViewById(R.id.sleeping_program);
        mLayoutWork = (LinearLayout) view.findViewById(R.id.working_program);
        mProgramWorkText = (TextView) view.findViewById(R.id.cyclic_program_work);

        initWorkOrNot();

        return view;
    }

    /**
     * A positive day count gives e.g. "In 2 Days, at 07:05". Zero or a negative count gives
     * "Today, at 07:05", using the same hour and minute fields.
     */
    private void initCyclicNextProgramTime(View view) {
        StringBuilder stringBuilder = new StringBuilder();

        if (IrrigationControlerData.getInstance().getCyclicDaysToStart() > 0) {

            stringBuilder.append("In " +
                    IrrigationControlerData.getInstance().getCyclicDaysToStart() + " Days, ");
            stringBuilder.append("at " + addZero(IrrigationControlerData.getInstance().getCyclicHoursToStart()) + ":"
                    + addZero(IrrigationControlerData.getInstance().getCyclicMinutsToStart()));
        } else {
            stringBuilder.append("Today, ");
            stringBuilder.append("at " + addZero(IrrigationControlerData.getInstance().getCyclicHoursToStart()) +
                    ":" + addZero(IrrigationControlerData.getInstance().getCyclicMinutsToStart()));
        }

        mNextCyclicProgram = (TextView) view.findViewById(R.id.next_cycle);
        mProgramText = stringBuilder.toString();
        mNextCyclicProgram.setText(stringBuilder);
    }

    /**
     * this method adds a zero, if the hour or minute are only one digit
     */
    private String addZero(int time) {

        String timeWithZiro;
        // Pads by string length, so 5 becomes "05" and 12 stays "12". A negative value like -5
        // already has two characters and is left as is.
        if (String.valueOf(time).length() < 2)
            timeWithZiro = "0" + String.valueOf(time);
        else
            timeWithZiro = String.valueOf(time);

        return timeWithZiro;
    }



    /**
     * Each nonzero part is appended with no separator, so 1 day and 2 hours gives "Every 1 Days2
     * Hours". If all three parts are zero, only "Every " remains.
     */
    private void initCyclicProgramTime(View view) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Every ");

        if (IrrigationControlerData.getInstance().getCyclicEveryDaysToStart() > 0)
            stringBuilder.append(IrrigationControlerData.getInstance().getCyclicEveryDaysToStart() + " Days");
        if (IrrigationControlerData.getInstance().getCyclicEveryHoursToStart() > 0)
            stringBuilder.append(IrrigationControlerData.getInstance().getCyclicEveryHoursToStart() + " Hours");
        if (IrrigationControlerData.getInstance().getCyclicEveryMinutsToStart() > 0)
            stringBuilder.append(IrrigationControlerData.getInstance().getCyclicEveryMinutsToStart() + " Minutes");

        mCycleProgram = (TextView) view.findViewById(R.id.cyclic_program_sleep);
        mCycleProgram.setText(stringBuilder);
    }

    private void initWorkOrNot() {
         // When the cycle is not working, nothing is changed and the layouts keep the visibility
         // set in the XML.
         if (IrrigationControlerData.getInstance().isCyclicWorking())
             workingView();
    }

    public void workingView() {

        mProgramWorkText.setText("Working Now");
        // INVISIBLE hides the sleeping panel but keeps its space in the layout.
        mLayoutSleep.setVisibility(View.INVISIBLE);
        mLayoutWork.setVisibility(View.VISIBLE);
    }
}
