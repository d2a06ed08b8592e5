/*
 * Renders irrigation start programs in a ListView. Each row's layout depends on whether its
 * program is working: working rows get the program time written into an extra field as well. Every
 * row is labelled "START" plus its 1-based position and shows the program's start time. A new row
 * view is inflated on every getView call.
 */
package uk.co.gardaza.btlescan.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.HourMinuteProgram;

public class ProgramListAdapter extends ArrayAdapter<HourMinuteProgram> {


    public ProgramListAdapter(Context context, int resource, ArrayList<HourMinuteProgram> programUnits) {
        // The resource argument is not used; 0 is passed because getView inflates its own layouts.
        super(context, 0, programUnits);

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        HourMinuteProgram programUnit = getItem(position);

        View view;

        // Only the working layout gets fillViewContentWork, so volume_to_fill is looked up only in
        // program_raw_work.
        if (programUnit.isWorking()) {
            view = inflater.inflate(R.layout.program_raw_work, parent, false);
            fillViewContentWork(view, programUnit);
        } else
            view = inflater.inflate(R.layout.program_raw_not_work, parent, false);

        TextView programNum = (TextView) view.findViewById(R.id.program_number);
        // Position 0 is shown as "START1", position 1 as "START2", and so on.
        int programCount = position + 1;
        programNum.setText("START" + programCount);

        TextView startTime = (TextView) view.findViewById(R.id.program_start_time);
        startTime.setText(programUnit.getTimeOfProgram());

        return view;
    }

    private void fillViewContentWork(View view, HourMinuteProgram programUnit) {
        TextView startTime = (TextView) view.findViewById(R.id.volume_to_fill);
        startTime.setText(programUnit.getTimeOfProgram());
    }


}
