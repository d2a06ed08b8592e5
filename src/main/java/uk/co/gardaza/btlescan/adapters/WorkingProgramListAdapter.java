/*
 * Lists programs being edited, each row showing a "START" number, the program time and a delete
 * icon. A tap on delete removes that item from the adapter's backing list and reports the position
 * through the registered ListOperation. It then refreshes the list so the remaining rows renumber.
 * registerToCallBack must run before any delete tap, because the click handler calls mListCallBack
 * without a null check.
 */
package uk.co.gardaza.btlescan.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.HourMinuteProgram;

public class WorkingProgramListAdapter extends ArrayAdapter<HourMinuteProgram> {


    public void registerToCallBack(ListOperation listOperation) {
        mListCallBack = listOperation;
    }

    /**
     * Lets the owner react to a deletion by row position.
     */
    public interface ListOperation {
        void onDeletePressed(int position);
    }

    private ListOperation mListCallBack;

    public WorkingProgramListAdapter(Context context, int resource, ArrayList<HourMinuteProgram> programUnits) {
        // ArrayAdapter keeps the passed ArrayList itself, so remove() in the click handler shrinks
        // the caller's list too.
        super(context, 0, programUnits);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view = inflater.inflate(R.layout.program_raw_to_add, parent, false);

        initText(view, position);

        initDeleteMethod(view, position);

        return view;
    }

    private void initDeleteMethod(View view, final int position) {
        ImageView deleteButton = (ImageView) view.findViewById(R.id.delete_image);

        // The position is captured when the row is built. notifyDataSetChanged after each delete
        // rebuilds the rows, so every listener is renewed with the shifted positions.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HourMinuteProgram programUnit = getItem(position);
                // Removes by object, so the first list entry equal to this program goes.
                remove(programUnit);

                // Runs after removal, so the callback sees a list already one shorter. For
                // example, deleting position 1 of 3 leaves the old third item at position 1.
                mListCallBack.onDeletePressed(position);

                notifyDataSetChanged();
            }
        });
    }

    private void initText(View view, int position) {
        TextView programNum = (TextView) view.findViewById(R.id.program_number);
        int programCount = position + 1;
        HourMinuteProgram programUnit = getItem(position);
        programNum.setText("START" + programCount);

        TextView startTime = (TextView) view.findViewById(R.id.program_start_time);
        startTime.setText(programUnit.getTimeOfProgram());
    }


}
