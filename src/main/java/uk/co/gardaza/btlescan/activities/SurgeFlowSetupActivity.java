/*
 * Edits the surge-flow settings of an irrigation controller with five seek bars, each mirrored
 * into a text label, and sends them as one write. onCreate looks up the flow table for the current
 * flow unit; without a table it stops and builds nothing. The bars get their listeners before
 * initViewParams sets their progress, so the labels follow the stored values, and each listener
 * turns progress into a label value by adding a fixed offset. openSurgeSendAndFinish parses the
 * labels back, writes them over the array from getHysteresisCopy and queues it on Sender for
 * characteristic 4 of the first service.
 */
package uk.co.gardaza.btlescan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import uk.co.gardaza.btlescan.GattMethods.WriteGattMethod;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.util.FourTwentyControlerData;
import uk.co.gardaza.btlescan.util.IrrigationControlerData;
import uk.co.gardaza.btlescan.util.NoCardControllerData;
import uk.co.gardaza.btlescan.util.Sender;

public class SurgeFlowSetupActivity extends AppCompatActivity {
    private TextView mTotalVolume,mETDelayTime,mETExpectedFlow,mETLowFlow,mETHighFlow,mETIgnoreFlow;
    private float[] mQForSpecipicSize;
    private  SeekBar mSBExpectedFlow,mSBHighFlow,mSBLowFlow,mSBIgnoreFlow,mSBDelayTime;
    /**
     * With the +1 offset the time bars span 1 to 30; with the +10 offset the indication bars span
     * 10 to 50. Every value fits a signed byte, so Byte.valueOf in the send path accepts them.
     */
    private static final int MAX_TIME = 29,MAX_INDICATION = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surge_flow_setup);
        initQFlows();
        // initQFlows has already started leaving the screen; returning here keeps
        // initExpectedFlowSeekBar from indexing a null table.
        if (mQForSpecipicSize == null) {
            return;
        }
        initTotalVolume();
        initEditTexts();
        initSeekBars();
        initViewParams();
        initEditTextsValues();
    }

    private void initEditTextsValues() {
        // Labels are set directly because setProgress calls the listener only when the value
        // changes. For example, a stored delay of 1 maps to progress 0, the bar is already at 0,
        // so no callback updates the label.
        mETDelayTime.setText(""+(int)IrrigationControlerData.getInstance().getDelayToClose());
        mETLowFlow.setText(""+(int)IrrigationControlerData.getInstance().getLowFlowHysteresis());
        mETHighFlow.setText(""+(int)IrrigationControlerData.getInstance().getHighFlowHysteresis());
        mETIgnoreFlow.setText(""+(int)IrrigationControlerData.getInstance().getPipeFillTime());

    }

    private void initViewParams() {
        // Stored values are label values: each bar takes them less its label's offset.
        mSBExpectedFlow.setProgress((int)IrrigationControlerData.getInstance().getExpectedFlow());
        // Example: a stored high hysteresis of 25 gives progress 15, and the listener shows 15 +
        // 10 = 25.
        mSBDelayTime.setProgress(IrrigationControlerData.getInstance().getDelayToClose() - 1);
        mSBHighFlow.setProgress(IrrigationControlerData.getInstance().getHighFlowHysteresis() - 10);
        mSBLowFlow.setProgress(IrrigationControlerData.getInstance().getLowFlowHysteresis() - 10);
        mSBIgnoreFlow.setProgress(IrrigationControlerData.getInstance().getPipeFillTime() - 1);
    }

    private void initQFlows() {
        // Null when the current flow-unit string has no matching table, which onCreate checks.
        mQForSpecipicSize = FourTwentyControlerData.getInstance().getQArrFrom(NoCardControllerData.getInstance().getFlowUnits());
        if (mQForSpecipicSize==null){
            Toast.makeText(this,"Unknown pipe size",Toast.LENGTH_SHORT).show();
            onBackPressed();
        }
    }

    private void initEditTexts() {
        mETDelayTime = (TextView) findViewById(R.id.delay_time_et);
        mETExpectedFlow = (TextView) findViewById(R.id.expected_flow_et);
        mETLowFlow = (TextView) findViewById(R.id.low_flow_et);
        mETHighFlow = (TextView) findViewById(R.id.high_flow_et);
        mETIgnoreFlow = (TextView) findViewById(R.id.ignore_flow_et);
    }

    private void initTotalVolume() {
        mTotalVolume = (TextView) findViewById(R.id.total_volume);
        mTotalVolume.setText(NoCardControllerData.getInstance().getFlowUnits());
    }

    private void initSeekBars() {
        initExpectedFlowSeekBar();
        initHighFlowSeekBar();
        initLowFlowSeekBar();
        initIgnoreFlowSeekBar();
        initDelayTimeSeekBar();
    }

    private byte[] float2ByteArray (float value) {
        return  ByteBuffer.allocate(4).putFloat(value).array();
    }
    private void initDelayTimeSeekBar() {
        mSBDelayTime = (SeekBar) findViewById(R.id.delay_time_sb);
        mSBDelayTime.setMax(MAX_TIME);
        mSBDelayTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mETDelayTime.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initIgnoreFlowSeekBar() {
        mSBIgnoreFlow = (SeekBar) findViewById(R.id.ignore_time_sb);
        mSBIgnoreFlow.setMax(MAX_TIME);
        mSBIgnoreFlow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mETIgnoreFlow.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initLowFlowSeekBar() {
        mSBLowFlow = (SeekBar) findViewById(R.id.low_flow_sb);
        mSBLowFlow.setMax(MAX_INDICATION);
        mSBLowFlow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mETLowFlow.setText(String.valueOf(progress + 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initHighFlowSeekBar() {
        mSBHighFlow = (SeekBar) findViewById(R.id.high_flow_sb);
        mSBHighFlow.setMax(MAX_INDICATION);
        mSBHighFlow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mETHighFlow.setText(String.valueOf(progress + 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void initExpectedFlowSeekBar() {
        mSBExpectedFlow = (SeekBar) findViewById(R.id.expected_flow_sb);
        // The range spans Q[4] - Q[0], truncated to int; for example, Q[0]=2 and Q[4]=40 give a
        // maximum of 38.
        mSBExpectedFlow.setMax((int) (mQForSpecipicSize[4] - mQForSpecipicSize[0]));
        mSBExpectedFlow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the other bars there is no offset, so the label equals the raw progress.
                mETExpectedFlow.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    public void returnToSelection(View view) {
        onBackPressed();
    }

    public void openSurgeSendAndFinish(View view) {
        // Bytes 0-3 get the expected-flow float, byte 4 the unit code and bytes 5-8 the
        // single-byte settings; the array's other positions keep their stored values.
        byte [] bytes = IrrigationControlerData.getInstance().getHysteresisCopy();
        initExpectedFlowToSend(bytes);
        initFlowUnitToSend(bytes);
        initPipeFillingToSend(bytes);
        initUpExpectedFlowToSend(bytes);
        initDownExpectedFlowToSend(bytes);
        initCloseTimeFlowToSend(bytes);
        WriteGattMethod writeGattMethod = new WriteGattMethod(bytes,DeviceControlActivity.m_ServiceTable.get(0).get(4),DeviceControlActivity.mBluetoothLeService);
        Sender.getInstance(this).addToSenderQueue(writeGattMethod);
        Toast.makeText(this,"Send data",Toast.LENGTH_SHORT).show();
        // Leaves right after queuing, so the toast reports only that the write was queued, not
        // that it completed.
        onBackPressed();
    }

    private void initCloseTimeFlowToSend(byte[] bytes) {
        // Byte 5 takes the ignore-flow label and byte 8 (in initPipeFillingToSend) the delay-time
        // label. Byte.valueOf throws NumberFormatException for text that is not a number in
        // -128..127.
        bytes[5] = Byte.valueOf(mETIgnoreFlow.getText().toString());
    }

    private void initDownExpectedFlowToSend(byte[] bytes) {
        bytes[7] = Byte.valueOf(mETLowFlow.getText().toString());
    }

    private void initUpExpectedFlowToSend(byte[] bytes) {
        bytes[6] = Byte.valueOf(mETHighFlow.getText().toString());
    }

    private void initPipeFillingToSend(byte[] bytes) {
        bytes[8] = Byte.valueOf(mETDelayTime.getText().toString());
    }

    private void initFlowUnitToSend(byte[] bytes) {
        // A unit string matching none of the cases leaves byte 4 as it came from the hysteresis
        // copy.
        switch (NoCardControllerData.getInstance().getFlowUnits()) {
            case ("m³/h"):
                bytes[4] = 0;
                break;
            case ("ft³/m"):
                bytes[4] = 1;
                break;
            case ("gpm"):
                bytes[4] = 2;
                break;
            case ("L/s"):
                     bytes[4] = 3;
                break;
        }
    }

    private void initExpectedFlowToSend(byte[] bytes) {
        // The label text is parsed as a float. Its big-endian bytes are stored reversed, so byte 0
        // gets the least significant byte.
        byte [] expectedFlow = float2ByteArray(Float.valueOf(mETExpectedFlow.getText().toString()));
        bytes[0] = expectedFlow[3];
        bytes[1] = expectedFlow[2];
        bytes[2] = expectedFlow[1];
        bytes[3] = expectedFlow[0];
    }
}
