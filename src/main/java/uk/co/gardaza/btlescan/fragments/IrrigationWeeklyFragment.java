/*
 * Shows the weekly irrigation program from the IrrigationControlerData singleton: a list of start
 * times, a row of seven day toggles and a pause button. The list container is sized up front from
 * the number of programs. The day toggles are built only after the first layout pass, because they
 * need the container's measured width. Each toggle's checked state comes from the singleton's
 * days-to-work flags, matched by order. The pause button queues a 20-byte GATT write through the
 * Sender singleton.
 */
package uk.co.gardaza.btlescan.fragments;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.activities.DeviceControlActivity;
import uk.co.gardaza.btlescan.adapters.ProgramListAdapter;
import uk.co.gardaza.btlescan.util.DesignFactory;
import uk.co.gardaza.btlescan.util.HourMinuteProgram;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.Sender;

public class IrrigationWeeklyFragment extends Fragment {

    private LinearLayout mToggleButtonsDays;
    private List<ToggleButton> mToggleButtonDays = new ArrayList<>();
    private ListView mProgramList;
    private ProgramListAdapter mProgramListAdapter;
    private ImageView mPause;


    /**
     * Read once when the fragment object is created; the list adapter is built on this reference.
     */
    private ArrayList<HourMinuteProgram> mProgramUnits =
            IrrigationControlerData.getInstance().getProgramUnits();

    /**
     * Order matters: the n-th toggle created from these names is matched with index n of
     * getDaysToWork().
     */
    public static final String[] DAYS_NAME =
            {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * Running index into getDaysToWork() while the toggle tree is walked.
     */
    private int mNumberOfDays;

    public IrrigationWeeklyFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_irrigation_weekly, container, false);

        // The heights are fixed before the adapter is attached, based on the program count at that
        // moment.
        initLayoutSize(view);

        mToggleButtonsDays = (LinearLayout) view.findViewById(R.id.toggle_grid_days);

        mProgramList = (ListView) view.findViewById(R.id.program_list);

        // Needs mProgramList, so it must follow the findViewById above.
        initListContent();

        initToggleButtons();

        // Only reassigns the field; the adapter keeps the list reference it was built with.
        setProgramList();

        initPauseButton(view);

        return view;
    }

    private void initPauseButton(View view) {
        mPause = (ImageView) view.findViewById(R.id.pause);

        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A zeroed 20-byte payload with only byte 6 set to -1 (0xFF).
                byte[] weeklyProgramSend = new byte[20];
                weeklyProgramSend[6] = -1;

                // Targets the first characteristic of the first service in DeviceControlActivity's
                // static service table, so that table must already be filled when the button is
                // tapped.
                WriteGattMethod writeGattMethod = new WriteGattMethod(weeklyProgramSend,
                        DeviceControlActivity.m_ServiceTable.get(0).get(0), DeviceControlActivity.mBluetoothLeService);

                Sender.getInstance(getActivity().getApplicationContext()).addToSenderQueue(writeGattMethod);

                Toast.makeText(getActivity().getApplicationContext(), "Puase all programs", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Allots 60 dp per program plus one extra row to the list, and one more row to the outer
     * layout. For example, at density 2 with 3 programs, px is 120, the list gets 120 + 3×120 =
     * 480 px and the layout gets 600 px.
     */
    private void initLayoutSize(View view) {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.lits_layout);
        ListView programList = (ListView) view.findViewById(R.id.program_list);
        float fragmentHeight = 0;

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60, getResources().getDisplayMetrics());

        fragmentHeight = fragmentHeight + px;

        // The loop only counts programs; each one adds one row height.
        for (HourMinuteProgram program : IrrigationControlerData.getInstance().getProgramUnits()) {
            fragmentHeight = fragmentHeight + px;
        }

        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (fragmentHeight + px)));

        programList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (fragmentHeight)));
    }

    //initLayout of Running Toggle buttons
    private void initToggleButtons() {
        // Waits for a layout pass so that getMeasuredWidth of the days container returns its real
        // width.
        ViewTreeObserver vto = mToggleButtonsDays.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The removal method was renamed in Jelly Bean; this branch calls whichever one
                // the running platform has. Removing the listener on its first call keeps the
                // toggle row from being added again when addView triggers another layout.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mToggleButtonsDays.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mToggleButtonsDays.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Resetting the counter before and after the build makes the first toggle found
                // read index 0 of the day flags.
                mNumberOfDays = 0;
                addDaysToToggleLayout();
                mNumberOfDays = 0;
            }

        });
    }



    /**
     * Builds seven toggles labelled with DAYS_NAME, sized to the container's measured width, then
     * collects them before adding the row.
     */
    private void addDaysToToggleLayout() {
        View view = DesignFactory.getInstance(getActivity()).createWeeklyDaysRaw(mToggleButtonsDays, 7, DAYS_NAME,
                R.drawable.border_selector_green, mToggleButtonsDays.getMeasuredWidth());
        getAllTogglesFromView(view);
        mToggleButtonsDays.addView(view);
    }

    /**
     * Walks the view tree depth first in child order, so toggles take day flags in the order they
     * appear. Finding more toggles than getDaysToWork() has entries would throw
     * ArrayIndexOutOfBoundsException.
     */
    private void getAllTogglesFromView(View view) {

        for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
            View nextChild = ((ViewGroup)view).getChildAt(i);
            if (nextChild instanceof ToggleButton) {
                mToggleButtonDays.add((ToggleButton) nextChild);
                ((ToggleButton) nextChild).
                        setChecked(IrrigationControlerData.getInstance().getDaysToWork()[mNumberOfDays]);

                mNumberOfDays++;

            } else if (nextChild instanceof ViewGroup) {

                getAllTogglesFromView(nextChild);
            }
        }
    }

    private void initListContent() {

        mProgramListAdapter = new ProgramListAdapter(getActivity(), 0, mProgramUnits);
        mProgramList.setAdapter(mProgramListAdapter);

    }

    public void setProgramList() {
        mProgramUnits = IrrigationControlerData.getInstance().getProgramUnits();
    }

    /**
     * Redraws rows from the adapter's list. It reflects changes only if they were made in that
     * same list instance.
     */
    public void updateList() {
        mProgramListAdapter.notifyDataSetChanged();
    }


}
