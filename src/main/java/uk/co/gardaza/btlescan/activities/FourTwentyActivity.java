/*
 * Lets the user set the flow values sent for 4 mA (Q1) and 20 mA (Q4), each through a slider with
 * dots and a matching text field, and writes them to the connected Bluetooth LE device. Values are
 * read from the FourTwentyControlerData singleton and multiplied by its conversion factor for
 * display. Slider positions ("dots") and values convert both ways through the piecewise formulas
 * in CalcPulseFormulas, using the five breakpoints in mQForSpecipicSize. The Q4 slider is inverted
 * (dot = max - progress), and each edit path keeps Q1's dot below Q4's. On send, both values are
 * divided back by the factor, stored in the singleton and written as a 9-byte frame.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;

import uk.co.gardaza.btlescan.CustomizeView.SeekBarWithDots;
import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.CalcPulseFormulas;
import uk.co.gardaza.btlescan.util.FourTwentyControlerData;

public class FourTwentyActivity extends AppCompatActivity {

    /**
     * Containers for the Q1 and Q4 marker labels, moved by margin once the first layout pass has
     * measured the sliders.
     */
    private LinearLayout m_Q1;
    private LinearLayout m_Q4;
    private EditText mQOneET;
    private EditText mQFourET;
    private SeekBarWithDots mSeekBarWithDotQ1;
    private SeekBarWithDots mSeekBarWithDotQ4;
    private String mFlowUnit;
    private int mSizeOfPipe;
    /**
     * Breakpoints for the current pipe size; indexes 0 to 4 are read, so the array needs at least
     * five entries.
     */
    private float[] mQForSpecipicSize;
    /**
     * When true, the next clamp in a text watcher may rewrite its field once; this stops the
     * rewrite, which fires the watcher again, from repeating.
     */
    private boolean editOneTimeQOne;
    private boolean editOneTimeQFour;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_420);
        mSeekBarWithDotQ1 = (SeekBarWithDots)findViewById( R.id.seek_q1);
        mSeekBarWithDotQ4 = (SeekBarWithDots)findViewById( R.id.seek_q4);
        mQOneET = (EditText)findViewById( R.id.et_q1);
        mQFourET = (EditText)findViewById( R.id.et_q4);
        editOneTimeQOne = true;
        editOneTimeQFour = true;
        mQForSpecipicSize = FourTwentyControlerData.getInstance().getQArr();
        mFlowUnit = FourTwentyControlerData.getInstance().getFlowUnit();
        // Without breakpoints no conversion works, so the screen closes, and the return keeps the
        // init calls below from reading the null array.
        if (mQForSpecipicSize == null) {
            Toast.makeText(this, "Unknown pipe size", Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }
        // Texts are filled before initEditTexts attaches the watchers, so these first values are
        // not clamped or written back.
        initQFourOnCreatViewParams(FourTwentyControlerData.getInstance().getTwentyPulsePressure()*
                FourTwentyControlerData.getInstance().getConvertFactor());
        initQOneOnCreatViewParams(FourTwentyControlerData.getInstance().getFourPulsePressure()*
                FourTwentyControlerData.getInstance().getConvertFactor());
        initEditTexts();
        initSeekbars();
        initFlowTextView();
    }

    private void initFlowTextView() {
        TextView fourMiliAmp = (TextView) findViewById( R.id.flow_four_m_a);
        fourMiliAmp.setText(mFlowUnit);
        TextView twentyMiliAmp = (TextView) findViewById( R.id.flow_twenty_m_a);
        twentyMiliAmp.setText(mFlowUnit);
    }

    private void initQOneOnCreatViewParams(float fourPulsePressure) {
        // Shows at most three decimals, for example 12.3456 becomes "12.346".
        mQOneET.setText(new DecimalFormat("###.###").format(fourPulsePressure));
        mSeekBarWithDotQ1.setProgress(pulseToSeekDot(fourPulsePressure));
        mSeekBarWithDotQ1.setDots(new float[]{27});
    }

    private void initQFourOnCreatViewParams(float twentyPulsePressure) {
        mQFourET.setText(new DecimalFormat("###.###").format(twentyPulsePressure));
        // The Q4 slider runs right to left. With a max of 100, a value mapping to dot 70 sets
        // progress 30.
        mSeekBarWithDotQ4.setProgress(mSeekBarWithDotQ4.getMax() -pulseToSeekDot(twentyPulsePressure));
        mSeekBarWithDotQ4.setDots(new float[]{27});
    }

    /**
     * Observers wait for layout to place the markers; listeners link dragging to the text fields.
     */
    private void initSeekbars() {
        initSeekBarQ4Observer();
        initSeekBarQ1Observer();
        initSeekBarQ4Listener();
        initSeekBarQ1Listener();

    }

    private void initSeekBarQ1Listener() {
        mSeekBarWithDotQ1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Only drags by the user update the text, so setProgress calls from the text
                // watchers don't write back into the field.
                if (b){
                    float progressValue = progress;
                    try {
                        // The raw progress is compared with the field's value; if they are equal
                        // the text is left alone.
                        if (progressValue != Float.parseFloat(mQOneET.getText().toString())) {
                            setEditTextQOne(progress);
                        }
                    } catch (NumberFormatException e) {
                        // An empty or "." field takes the dragged value.
                        setEditTextQOne(progress);
                    }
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

    private void initSeekBarQ4Listener() {
        mSeekBarWithDotQ4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if(b){
                    float progressValue = progress;
                    try {
                        // Passes raw progress; setEditTextQFour turns it into a dot with max -
                        // progress.
                        if (progressValue != Float.parseFloat(mQFourET.getText().toString())) {
                            setEditTextQFour(mSeekBarWithDotQ4, progress);
                        }
                    } catch (NumberFormatException e) {
                        setEditTextQFour(mSeekBarWithDotQ4, progress);
                    }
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

    /**
     * Writes the Q4 text for a drag. If the dragged dot falls on or below Q1's dot, the text shows
     * the value one dot above Q1 instead.
     */
    private void setEditTextQFour(SeekBar seekBar, int progress) {
        final InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(4);
        // The 4-character filter also trims setText output, so "12.345" shows as "12.3", and it
        // keeps limiting later typing.
        mQFourET.setFilters(FilterArray);
        // Example with max 100 and Q1 progress 30: Q4 progress 75 gives dot 25, which is at most
        // 30, so the text shows the value at dot 31.
        if ((mSeekBarWithDotQ4.getProgress()) >= (mSeekBarWithDotQ4.getMax() - mSeekBarWithDotQ1.getProgress()))
                mQFourET.setText(Float.valueOf(seekDotToPulse(seekBar.getMax() -
                        (seekBar.getMax()-(mSeekBarWithDotQ1.getProgress()+1)))).toString());
            else mQFourET.setText(Float.valueOf(seekDotToPulse(seekBar.getMax() - progress)).toString());
    }

    private void initEditTexts() {
        mQOneET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that doesn't parse, such as "" or ".", leaves the slider where it is.
                try {
                    setSeekBarQOne(s);
                } catch (NumberFormatException e) {
                }
            }
        });
        mQFourET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    setSeekBarQFour(s);
                } catch (NumberFormatException e) {
                }
            }
        });
    }

    /**
     * Moves the Q1 slider to match the typed value, or stops it one dot below Q4's dot.
     */
    private void setSeekBarQOne(Editable s) {
        int seekFourProgress = mSeekBarWithDotQ4.getMax()-mSeekBarWithDotQ4.getProgress();
        // Example: Q4 at dot 60 and the typed value maps to dot 65, so Q1 is set to 59 and the
        // field is rewritten to the value at dot 59.
        if (seekFourProgress<=pulseToSeekDot(Float.parseFloat(s.toString()))) {
            mSeekBarWithDotQ1.setProgress(seekFourProgress - 1);
            if (editOneTimeQOne){
                editOneTimeQOne= false;
                mQOneET.setText(new DecimalFormat("###.###").format(seekDotToPulse(seekFourProgress-1)));
            }
        }
        else{
            // Once a value fits again, the next clamp may rewrite the field again.
            editOneTimeQOne = true;
            mSeekBarWithDotQ1.setProgress(pulseToSeekDot(Float.parseFloat(s.toString())));
        }
    }

    /**
     * Writes the Q1 text for a drag, capped at the value one dot below Q4's dot.
     */
    private void setEditTextQOne(int progress) {
        final InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(4);
        mQOneET.setFilters(FilterArray);
        // Example: Q4 progress 40 with max 100 is dot 60; a Q1 drag to 60 or higher shows the
        // value at dot 59.
        if ((mSeekBarWithDotQ1.getProgress()) >= (mSeekBarWithDotQ4.getMax() - mSeekBarWithDotQ4.getProgress()))
            mQOneET.setText(Float.valueOf(seekDotToPulse(mSeekBarWithDotQ4.getMax() -
                    mSeekBarWithDotQ4.getProgress() - 1)).toString());
        else mQOneET.setText(Float.valueOf(seekDotToPulse(progress)).toString());
    }

    /**
     * Moves the Q4 slider to match the typed value, or holds it one dot above Q1, mirroring
     * setSeekBarQOne.
     */
    private void setSeekBarQFour(Editable s) {
        int seekOneProgress = mSeekBarWithDotQ1.getProgress();
        if (seekOneProgress>=pulseToSeekDot(Float.parseFloat(s.toString()))){
            // Example: Q1 at 30 and the typed value maps to dot 20, so Q4 progress becomes 100 -
            // 31 = 69 with max 100.
            mSeekBarWithDotQ4.setProgress(mSeekBarWithDotQ4.getMax()-(seekOneProgress+1));
            if (editOneTimeQFour){
                editOneTimeQFour= false;
                mQFourET.setText(new DecimalFormat("###.###").format(seekDotToPulse(seekOneProgress+1)));
            }
        }
        else{
            editOneTimeQFour = true;
            mSeekBarWithDotQ4.setProgress(mSeekBarWithDotQ4.getMax()-pulseToSeekDot(Float.parseFloat(s.toString())));
        }
    }

    private void initSeekBarQ1Observer() {
        m_Q1 = (LinearLayout) findViewById(R.id.q1);
        ViewTreeObserver observerQ1 = m_Q1.getViewTreeObserver();
        observerQ1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the marker is placed once,
                // after the slider has a measured width. The method name changed at API 16, so the
                // older call is used below it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    m_Q1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_Q1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                initQ1Sign();
            }
        });
    }

    private void initSeekBarQ4Observer() {
        m_Q4 = (LinearLayout) findViewById(R.id.q4);
        ViewTreeObserver observerQ4 = m_Q4.getViewTreeObserver();
        observerQ4.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    m_Q4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_Q4.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                initQ4Sign();
            }
        });
    }

    /**
     * Places the Q1 marker 26 steps from the left edge, where a step is the slider width in pixels
     * per unit of progress.
     */
    private void initQ1Sign() {
        // The float division keeps the fraction. For example, a width of 1030 with a max of 100
        // gives 10.3.
        float step = (float) mSeekBarWithDotQ1.getMeasuredWidth() / mSeekBarWithDotQ1.getMax();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (step * 26), 0, 0, 0);
        m_Q1.setLayoutParams(params);
    }


    private void initQ4Sign() {
        // Same step width as the Q1 marker, taken from the Q4 slider.
        float step = (float) mSeekBarWithDotQ4.getMeasuredWidth() / mSeekBarWithDotQ4.getMax();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The right margin with right gravity counts 25 steps from the right edge, where the
        // inverted slider starts.
        params.setMargins(0, 0, (int) (step * 25), 0);
        params.gravity = Gravity.RIGHT;
        m_Q4.setLayoutParams(params);
    }
    /**
     * Maps a dot to a value by interpolating between neighbouring breakpoints in five bands: below
     * 26, 26 to 40, 41 to 60, 61 to 75, and 76 or more.
     */
    private float seekDotToPulse(int dot) {
        float pulseToSet = 0;
        if(dot<26)
            pulseToSet = CalcPulseFormulas.getInstance().calcPulseUnderTwentyFive(dot,
                    mQForSpecipicSize[0]);
        else if (dot >=26 && dot < 41)
            pulseToSet = CalcPulseFormulas.getInstance().calcPulseBetweenTwentyFiveAndForty(dot,
                    mQForSpecipicSize[0],mQForSpecipicSize[1]);
        else if (dot >= 41 && dot<61)
           pulseToSet = CalcPulseFormulas.getInstance().calcPulseBetweenFortyAndSixty(dot,
                   mQForSpecipicSize[1], mQForSpecipicSize[2]);
        else if (dot>=61 && dot<76)
            pulseToSet = CalcPulseFormulas.getInstance().calcPulseBetweenSixtyAndSeventyFive(dot,
                    mQForSpecipicSize[2],mQForSpecipicSize[3]);
        else if (dot>=76)
            pulseToSet = CalcPulseFormulas.getInstance().calcPulseOverSevntyFive(dot,
                    mQForSpecipicSize[3], mQForSpecipicSize[4]);

        return pulseToSet;
    }

    /**
     * The inverse of seekDotToPulse: the band is picked by comparing the value with the
     * breakpoints rather than with dot numbers.
     */
    private int pulseToSeekDot(float pulse) {
        float seekDotToSet = 0;
        if(pulse<mQForSpecipicSize[0])
            seekDotToSet = CalcPulseFormulas.getInstance().calcDotUnderQOne(pulse,
                    mQForSpecipicSize[0]);
        else if (pulse >=mQForSpecipicSize[0] && pulse < mQForSpecipicSize[1])
            seekDotToSet = CalcPulseFormulas.getInstance().calcPulseBetweenQOneAndQTwo(pulse,
                    mQForSpecipicSize[0],mQForSpecipicSize[1]);
        else if (pulse >= mQForSpecipicSize[1] && pulse<mQForSpecipicSize[2])
            seekDotToSet = CalcPulseFormulas.getInstance().calcPulseBetweenQTwoAndQThree(pulse,
                    mQForSpecipicSize[1], mQForSpecipicSize[2]);
        else if (pulse>=mQForSpecipicSize[2] && pulse<mQForSpecipicSize[3])
            seekDotToSet = CalcPulseFormulas.getInstance().calcPulseBetweenQTreeAndQFour(pulse,
                    mQForSpecipicSize[2],mQForSpecipicSize[3]);
        else if (pulse>=mQForSpecipicSize[3])
            seekDotToSet = CalcPulseFormulas.getInstance().calcPulseOverQFour(pulse,
                    mQForSpecipicSize[3], mQForSpecipicSize[4]);


        // The cast drops the fraction, so 26.9 becomes dot 26.
        return (int)seekDotToSet;
    }


    /**
     * Takes a View so it can serve as a click handler. Reads both fields, converts and stores
     * them, then writes the frame to the device.
     */
    public void setFourTwentyValue(View view) {
        float fourMiliAmpToSend = 0;
        float twentyMiliAmpToSend = 0;
        // Turns the shown values back into stored units; for example, a factor of 2 and a field
        // showing 10 send 5.
        float factorToSave = 1 / FourTwentyControlerData.getInstance().getConvertFactor();
        try {
            fourMiliAmpToSend = Float.parseFloat(mQOneET.getText().toString())*factorToSave;
            twentyMiliAmpToSend = Float.parseFloat(mQFourET.getText().toString())*factorToSave;
        } catch (NumberFormatException e) {
            // An empty field, or one holding only ".", sends and stores nothing.
            Toast.makeText(getApplicationContext(), "Please enter the missing details", Toast.LENGTH_SHORT).show();
            return;
        }
            // Each float gives its four bytes in ByteBuffer's default big-endian order.
            byte[] fourToSend = float2ByteArray(fourMiliAmpToSend);
            byte[] twentyToSend = float2ByteArray(twentyMiliAmpToSend);

            byte[] bytesToSend = setByteToSend(fourToSend, twentyToSend);
        // Values are saved before the write, so reopening the screen shows them even if the write
        // fails.
        updateParamsFourTwenty(fourMiliAmpToSend, twentyMiliAmpToSend);
            // Writes to entry 5 of the first group in DeviceControlActivity's service table,
            // through its shared service.
            WriteGattMethod writeGattMethod = new WriteGattMethod(bytesToSend, DeviceControlActivity.m_ServiceTable.get(0).get(5), DeviceControlActivity.mBluetoothLeService);
            writeGattMethod.controlerComunication();
            Toast.makeText(getApplicationContext(), "Send Data", Toast.LENGTH_SHORT).show();
    }

    private void updateParamsFourTwenty(float fourMiliAmpToSend, float twentyMiliAmpToSend) {
        FourTwentyControlerData.getInstance().setFourPulsePressure(fourMiliAmpToSend);
        FourTwentyControlerData.getInstance().setTwentyPulsePressure(twentyMiliAmpToSend);
    }

    /**
     * Frame layout: bytes 0 to 3 hold the 4 mA value, bytes 4 to 7 the 20 mA value, and byte 8 the
     * flow unit code.
     */
    private byte[] setByteToSend(byte[] fourToSend, byte[] twentyToSend) {
        byte[] fourTwentyToSend = new byte[9];
        int twentyCount = 3;
            // both floats are written in reverse byte order, followed by the flow unit
            for (int index = 0; index  < 8; index++){
                    if (index < 4)  {
                        fourTwentyToSend[index] = fourToSend[3-index];
                    }
                    else {
                        // twentyCount goes from 3 down to 0, so index 4 gets twentyToSend[3] and
                        // index 7 gets twentyToSend[0].
                        fourTwentyToSend[index] = twentyToSend[twentyCount];
                                twentyCount--;
                    }
            }
        // The unit byte is taken from the singleton as it stands.
        fourTwentyToSend[8]=FourTwentyControlerData.getInstance().getFlowToCopy();
        return fourTwentyToSend;
    }

    private byte setFlowByTb(String text) {
        byte flowUnit = 0;
        switch (text){
            case "m³/h":
                flowUnit = 0;
                break;
            case "ft³/m":
                flowUnit = 1;
                break;
            case "gpm":
                flowUnit = 2;
                break;
            case "L/s":
                flowUnit = 3;
                break;
        }
        return flowUnit;
    }


    /**
     * For example, 1.0f gives 3F 80 00 00, which setByteToSend stores as 00 00 80 3F.
     */
    public static byte[] float2ByteArray (float value)
    {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }


    public void returnToScanResult(View view) {
        onBackPressed();

    }

    /**
     * Closes the screen; returnToScanResult and the missing-breakpoints case in onCreate both go
     * through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }
}
