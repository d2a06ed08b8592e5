/*
 * Lets the user set one changeover pressure, by typing it or by dragging a bar, and reports it
 * back through getPressure. The value shown is the stored flow times the conversion factor. Typed
 * values are clamped to the minimum and maximum read from the shared controller data. Three bars
 * share the range: the user drags the dominant one, the reverse bar copies it, and the pressure
 * bar mirrors the reverse one. The text field and the dominant bar update each other through their
 * listeners, and tapping the mode-change row tells the host, which must implement the change
 * listener.
 */
package uk.co.gardaza.btlescan.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.gardaza.btlescan.CustomizeView.SeekBarWithDots;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.FPCControlerData;
import uk.co.gardaza.btlescan.util.IPressureMethods;
import uk.co.gardaza.btlescan.util.OnPressureFragmentChangeListener;

@SuppressLint("ValidFragment")
public class PressureChangeoverFragment extends Fragment implements IPressureMethods {

    /**
     * Bounds come from slot 1 (max) and slot 0 (min) of the shared controller data. They are read
     * once, when the fragment is constructed, so that data must be loaded before the fragment is
     * created.
     */
    private final int mMaxPressurePoint = FPCControlerData.getInstance().getPressureUnit()[1];
    private final int mMinPressurePoint = FPCControlerData.getInstance().getPressureUnit()[0];
    private final int mRangeOfPressure = mMaxPressurePoint - mMinPressurePoint;

    private OnPressureFragmentChangeListener mCallback;

    SeekBarWithDots dominateSeekBarWithDot;
    SeekBarWithDots seekBarWithDotReverse;
    SeekBarWithDots seekBarWithDotPressure;

    private LinearLayout mLLChangeModeLayout;

    EditText mPressurET;
    private TextView mTVFlow;

    /**
     * These flags mark that the text was just clamped to the maximum or the minimum; the else
     * branch of the watcher clears both.
     */
    private boolean mOneChangeMax = false;
    private boolean mOneChangeMin = false;

    /**
     * This is the five-slot result returned by getPressure. It is created in onCreateView, so
     * getPressure needs the view to have been built first.
     */
    private float[] mPressureSetOrChangedParams;

    private float mPressurBeforeChange;

    private float mPressur;

    /**
     * The framework re-creates the fragment with this, from the stored flow its host passes.
     */
    public PressureChangeoverFragment() {
        this(FPCControlerData.getInstance().getFPCFlowValue());
    }

    public PressureChangeoverFragment(float pressur) {

        // mPressur is the scaled value that is shown and edited. mPressurBeforeChange keeps that
        // value as it was first shown, and getPressure compares against it.
        this.mPressur = FPCControlerData.getInstance().getConverterFactorPressure() * pressur;
        this.mPressurBeforeChange = mPressur;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_pressure_changeover, container, false);

        initEditText(view);
        initSeekBars(view);

        mTVFlow = (TextView)view.findViewById(R.id.flow_pressure);
        mTVFlow.setText(FPCControlerData.getInstance().getFlowView());

        this.mLLChangeModeLayout = (LinearLayout) view.findViewById(R.id.change_mode_layout);
        setChangeModeListener();

        // This runs after the views are set up and puts -1 in every slot of the result array.
        initFirstTimeParam();

        return view;
    }

    private void initFirstTimeParam() {
        mPressureSetOrChangedParams = new float[5];
        fillWithPlaceHolders(mPressureSetOrChangedParams);
    }

    private void initEditText(View view) {

        mPressurET = (EditText)view.findViewById(R.id.et_pressur);
        // Only the integer part of the scaled pressure is shown, so 42.7 appears as 42.
        mPressurET.setText(String.valueOf((int)mPressur));

        mPressurET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {

                // Empty or blank text leaves mPressur and the bars unchanged.
                if (editable.toString().trim().length() > 0) {

                    // With bounds 10 and 60, typing 75 replaces the text with 60 and moves the
                    // dominant bar to 0. The setText re-enters this watcher, which then takes the
                    // else branch with 60.
                    if (Integer.valueOf(editable.toString()) > mMaxPressurePoint && !mOneChangeMax) {
                        mOneChangeMax = true;
                        mPressurET.setText(String.valueOf(mMaxPressurePoint));
                        dominateSeekBarWithDot.setProgress(0);

                    } else if (Integer.valueOf(editable.toString()) < mMinPressurePoint && !mOneChangeMin) {
                        mOneChangeMin = true;
                        mPressurET.setText(String.valueOf(mMinPressurePoint));
                        dominateSeekBarWithDot.setProgress(seekBarWithDotReverse.getMax());

                    } else {
                        // This is the inverse mapping, progress = range - value + min. With bounds
                        // 10 and 60, a value of 30 gives 50 - 30 + 10 = 30.
                        dominateSeekBarWithDot.setProgress(seekBarWithDotReverse.getMax() - Integer.valueOf(editable.toString()) + mMinPressurePoint);
                        mOneChangeMax = false;
                        mOneChangeMin = false;
                    }

                    // The value is read back from the field rather than from editable, so a
                    // clamped value is what gets stored.
                    mPressur = Float.valueOf(mPressurET.getText().toString());
                }
            }
        });
    }

    private void initSeekBars(View view) {

        seekBarWithDotPressure = (SeekBarWithDots)view.findViewById(R.id.seek);
        seekBarWithDotReverse = (SeekBarWithDots)view.findViewById(R.id.seek2);
        dominateSeekBarWithDot = (SeekBarWithDots)view.findViewById(R.id.seek3);

        seekBarWithDotReverse.setPadding(0, 0, 0, 0);
        seekBarWithDotPressure.setPadding(0, 0, 0, 0);
        dominateSeekBarWithDot.setPadding(0, 0, 0, 0);

        // All three bars span 0 to range, so their progress is an offset from a bound, not a raw
        // pressure.
        seekBarWithDotReverse.setMax(mRangeOfPressure);
        seekBarWithDotPressure.setMax(mRangeOfPressure);
        dominateSeekBarWithDot.setMax(mRangeOfPressure);

        // mutate gives this thumb its own drawable state, so the alpha change does not reach other
        // views sharing that drawable.
        seekBarWithDotPressure.getThumb().mutate().setAlpha(255);

        // The dominant and reverse bars count down from the maximum, and the pressure bar counts
        // up from the minimum. With bounds 10 and 60 and a pressure of 30, the first two get 30
        // and the pressure bar gets 20, so the pair adds up to the range.
        dominateSeekBarWithDot.setProgress(mMinPressurePoint + seekBarWithDotReverse.getMax() - (int) mPressur);
        seekBarWithDotReverse.setProgress(mMinPressurePoint + seekBarWithDotReverse.getMax() - (int) mPressur);
        seekBarWithDotPressure.setProgress((int) mPressur - mMinPressurePoint);

        seekBarWithDotReverse.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // This keeps the pressure bar as the mirror of the reverse bar, range minus
                // progress; a progress above the range sets it to 1.
                if (progress > mRangeOfPressure)
                    seekBarWithDotPressure.setProgress(1);
                else
                    seekBarWithDotPressure.setProgress(seekBarWithDotPressure.getMax() - progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        dominateSeekBarWithDot.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The dominant bar is the one the user drags. Its progress is copied to the
                // reverse bar, whose listener then moves the pressure bar.
                seekBarWithDotReverse.setProgress(progress);

                // Only user drags write back to the text, so progress set by the watcher does not
                // loop back into the field.
                if (fromUser) {
                    String pressureText = mPressurET.getText().toString();
                    int pressure = mRangeOfPressure - progress + mMinPressurePoint;
                    // Skipping an equal value avoids a setText that would re-run the watcher for
                    // nothing; an empty field is always refilled.
                    if (pressureText.isEmpty() || pressure != Integer.parseInt(pressureText))
                        mPressurET.setText(String.valueOf(pressure));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    @Override
    public float[] getPressure() throws ClassCastException {

        // Slots 1 and 3 are reset to 0 on every call. Slot 0 holds the pressure only when it
        // differs from the value first shown, else -1, and slots 2 and 4 stay -1.
        this.mPressureSetOrChangedParams[1] = 0;
        this.mPressureSetOrChangedParams[3] = 0;

        if (mPressurBeforeChange != mPressur)
            this.mPressureSetOrChangedParams[0] = mPressur;
        else
            this.mPressureSetOrChangedParams[0] = -1;
        // the rest of the params are at fill with place holders

        return mPressureSetOrChangedParams;
    }

    private void fillWithPlaceHolders(float[] arrayToFill) {

        for (int i = 0; i < arrayToFill.length; i++)
            arrayToFill[i] = -1.0F;
    }

    private void setChangeModeListener() {
        this.mLLChangeModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host switches the shown pressure fragment. mCallback is set in onAttach, so
                // this needs the fragment to be attached.
                mCallback.onSwitchFragment();
            }
        });
    }

 /* Callback retrofiting */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the context.
            mCallback = (OnPressureFragmentChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }
/* Callbak retrofiting end */
}
