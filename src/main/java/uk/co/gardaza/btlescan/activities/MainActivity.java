/*
 * Runs the scan screen: onResume starts a BLE scan whose callback fills a device store and
 * refreshes a list adapter, while a pulsing circle shows scanning is in progress. A main-looper
 * countdown checks the store 5 seconds after each loadActivity, and then every 5 seconds while the
 * store is empty. Once a device is present it switches to a two-column device grid, fades out the
 * animation and slides the list in, and tapping an item opens DeviceControlActivity. The
 * m_layoutChange flag records whether the grid is showing; the back key and scan button rebuild
 * the scan screen through startScan followed by loadActivity.
 */
package uk.co.gardaza.btlescan.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.github.ybq.android.spinkit.SpinKitView;

import uk.co.gardaza.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.gardaza.btlescan.R;
import uk.co.gardaza.btlescan.adapters.DeviceRecycleListAdapter;
import uk.co.gardaza.btlescan.containers.BluetoothLeDeviceStore;
import uk.co.gardaza.btlescan.util.BluetoothLeScanner;
import uk.co.gardaza.btlescan.util.BluetoothUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the devices found by the scan; the scan callback writes to it, the adapter and
     * countdown read it, and every startScan clears it.
     */
    private BluetoothLeDeviceStore mDeviceStore;
    private BluetoothUtils mBluetoothUtils;
    private BluetoothLeScanner mScanner;
    /**
     * Replaced by a new instance on each startScan; changeView and onResume attach whichever
     * instance the field holds at that moment.
     */
    private DeviceRecycleListAdapter m_DeviceRecycleListAdapter;
    private TextView m_NumberOfDevices;
    private RecyclerView m_RecyclerView;
    private LinearLayout m_AnimationView;
    private FrameLayout m_WaveView;
    private ImageView m_ScanView;
    private LinearLayout m_ListLayout;
    private ImageView m_BluetoothImage;
    private ImageView m_CheckSingImage;
    private SpinKitView m_ScanButton;
    /**
     * Bound to the main looper, so the countdown runnables run on the UI thread whatever thread
     * schedules them.
     */
    private final Handler m_ScanCountDownHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled by ButterKnife.bind in loadActivity, and may stay null when the layout has no view
     * with that id.
     */
    @Nullable
    @Bind(android.R.id.empty)
    protected View mEmpty;
    /**
     * True while the device grid is showing; onBackPressed reads it to choose between going to the
     * home screen and returning to the scan screen.
     */
    private boolean m_layoutChange = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Ends the countdown's polling, so nothing runs on this screen after it is gone.
        m_ScanCountDownHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadActivity();
    }

    /**
     * Builds the scan screen from scratch: the layout, the Bluetooth-state receiver, a new store,
     * utils and scanner, the pulse animation and a countdown. It is called again to return to the
     * scan screen, so the view fields are looked up again in the new layout.
     */
    @SuppressLint("WrongViewCast")
    private void loadActivity() {
        setContentView(R.layout.activity_main);
        m_NumberOfDevices = findViewById(R.id.number_of_devices);
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        ButterKnife.bind(this);
        // Must follow setContentView, since it looks up the pulse circle in the layout just set.
        buildScanAnimation();
        m_RecyclerView = findViewById(R.id.recycle_view);
        mDeviceStore = new BluetoothLeDeviceStore();
        mBluetoothUtils = new BluetoothUtils(this);
        // The scanner delivers results to mLeScanCallback, which writes into whatever store the
        // mDeviceStore field holds at the time.
        mScanner = new BluetoothLeScanner(mLeScanCallback, mBluetoothUtils);
        m_BluetoothImage = findViewById(R.id.bluetooth);
        m_CheckSingImage = findViewById(R.id.check_devises);
        m_WaveView = findViewById(R.id.animation_layout);
        m_AnimationView = findViewById(R.id.scan_animation);
        m_ScanButton = findViewById(R.id.spin_kit);
        m_ScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_layoutChange = false;
                m_NumberOfDevices.setText("Scanning for devices...");
                // startScan runs against the current store and scanner; loadActivity then creates
                // new ones, and later results go into the store the field then holds.
                startScan();
                loadActivity();
            }
        });
        // Each call of loadActivity starts its own countdown chain.
        startScanCountDown();
    }

    /**
     * Checks the store 5000 ms after the call. With no devices it schedules itself again, so
     * polling continues until something is found or the screen is destroyed. Posting on the main
     * looper lets changeView touch views directly.
     */
    private void startScanCountDown() {
        m_ScanCountDownHandler.postDelayed(new Runnable() {
            public void run() {

                //Do something after 5000ms
                if (mDeviceStore.getDeviceList().size() > 0) {
                    m_layoutChange = true;
                    changeView();
                } else {
                    m_layoutChange = false;
                    startScanCountDown();
                }
            }
        }, 5000);
    }

    /**
     * Called for each advertisement received while scanning, which may be off the main thread, so
     * only the store is touched here and the adapter refresh is posted to the UI thread.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // If building the device or adding it to the store throws either caught
                    // exception, the advertisement is ignored and no refresh is posted.
                    try {
                        final BluetoothLeDevice deviceLe = new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());

                        mDeviceStore.addDevice(deviceLe);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Passes the whole current list each time, not just the new
                                // device.
                                m_DeviceRecycleListAdapter.notifyData(mDeviceStore.getDeviceList());
                            }
                        });
                    } catch (NullPointerException | ClassCastException v) {
                    }
                }
            };

    @Override
    public void onBackPressed() {
        // With the scan screen showing, back sends the user to the home screen and this activity
        // stays in its task instead of finishing; with the grid showing, it rebuilds the scan
        // screen and rescans.
        if (m_layoutChange == false) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        } else {
            m_layoutChange = false;
            startScan();
            loadActivity();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only STATE_TURNING_OFF is handled: startScan clears the store and makes a fresh
            // adapter, and a new scan starts only if its Bluetooth checks still pass.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        startScan();
                        break;
                }
            }
        }
    };


    private void buildScanAnimation() {

        // Scales from 110% to 90% about the view's centre over 1100 ms; grow does the reverse.
        final ScaleAnimation shrink = new ScaleAnimation(1.1f, 0.9f, 1.1f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        shrink.setDuration(1100);
        // Keeping the end scale stops the circle snapping back to full size between the two
        // halves.
        shrink.setFillAfter(true);

        final ScaleAnimation grow = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(1100);
        grow.setFillAfter(true);

        m_ScanView = findViewById(R.id.scan_circle);

        // Each half starts the other when it ends, so the circle pulses in a 2200 ms cycle for as
        // long as the view is animated.
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_ScanView.startAnimation(grow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                m_ScanView.startAnimation(shrink);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        m_ScanView.startAnimation(shrink);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScanner != null) {
            // Stops the scan with the same -1 argument startScan uses to start it, so no results
            // arrive while the screen is hidden.
            mScanner.scanLeDevice(-1, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startScan();
        // startScan made a new adapter over the emptied store: the grid shows it and what the new
        // scan finds.
        m_RecyclerView.setAdapter(m_DeviceRecycleListAdapter);
        if (m_DeviceRecycleListAdapter != null) {
            m_DeviceRecycleListAdapter.notifyItemRangeRemoved(0, mDeviceStore.getDeviceList().size());
            m_DeviceRecycleListAdapter.notifyItemRangeChanged(0, mDeviceStore.getDeviceList().size());
        }
    }


    /**
     * Resets the results before every scan by clearing the store and making a new adapter. A
     * RecyclerView still holding the old adapter gets no updates until the new one is set. It then
     * asks for Bluetooth if it is off.
     */
    private void startScan() {
        final boolean isBluetoothOn;
        final boolean isBluetoothLePresent;
        // Both checks are taken before the enable prompt, so when Bluetooth is off no scan starts
        // in this call; a later startScan, such as the one in onResume, starts it.
        isBluetoothOn = mBluetoothUtils.isBluetoothOn();
        isBluetoothLePresent = mBluetoothUtils.isBluetoothLeSupported();
        mDeviceStore.clear();
        m_DeviceRecycleListAdapter = new DeviceRecycleListAdapter(MainActivity.this, mDeviceStore.getDeviceList());
        mBluetoothUtils.askUserToEnableBluetoothIfNeeded();
        if (isBluetoothOn && isBluetoothLePresent) {
            mScanner.scanLeDevice(-1, true);
            // Runs only when a scan was actually started.
            invalidateOptionsMenu();

        }
    }

    /**
     * Switches from the scan animation to the results: the count text reads the adapter (for
     * example "Found 3 devices" with three stored), the grid gets two vertical columns, a tap
     * listener is added, the check icon is queued and the wave fades out.
     */
    private void changeView() throws IndexOutOfBoundsException {
        m_NumberOfDevices.setText("Found " + m_DeviceRecycleListAdapter.getItemCount() + " devices");
        GridLayoutManager manager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        m_RecyclerView.setAdapter(m_DeviceRecycleListAdapter);
        m_RecyclerView.setLayoutManager(manager);

        // Adds another listener each time changeView runs.
        m_RecyclerView.addOnItemTouchListener(new RecycleViewListener(getApplicationContext(), m_RecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                try {
                    // An IndexOutOfBoundsException from this lookup means the tapped position has
                    // no device; the handler below then resets the flag, shows a toast and
                    // rebuilds the scan screen.
                    final BluetoothLeDevice device = m_DeviceRecycleListAdapter.getCurrentDevice(position);
                    if (device!=null) {
                        final Intent intent = new Intent(getApplicationContext(), DeviceControlActivity.class);
                        // DeviceControlActivity receives the device, plus its pipe size and
                        // controller as separate extras under these keys.
                        intent.putExtra("extra_device", device);
                        intent.putExtra("pipe_size", device.getPipeSize());
                        intent.putExtra("controller", device.getController());
                        startActivity(intent);
                    }
                } catch ( IndexOutOfBoundsException e) {
                    m_layoutChange = false;
                    Toast.makeText(getApplicationContext(), "Device not found", Toast.LENGTH_SHORT).show();
                    loadActivity();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }

            }

        }));
        // ViewHandler binds to the calling thread's looper, the main one here since changeView
        // only runs from the main-looper countdown. setCheckSing therefore runs on the UI thread
        // after the current work.
        Handler handler = new ViewHandler();
        handler.sendMessage(Message.obtain(handler, 0));
        fadeOutAnimation();
    }


    private class ViewHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            setCheckSing();
        }
    }

    private void fadeOutAnimation() {

        // Fades the wave from full to 20% opacity over 2 s, slow at first and then faster. Only
        // when the fade ends are the animation views hidden, the scan button shown and the list
        // slid in.
        final Animation fadeOut = new AlphaAnimation(1f, 0.2f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(2000);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                m_WaveView.setVisibility(View.GONE);
                m_AnimationView.setVisibility(View.GONE);
                m_ScanButton.setVisibility(View.VISIBLE);
                showListOfDevice();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        m_WaveView.startAnimation(fadeOut);

    }

    private void showListOfDevice() {
        m_ListLayout = findViewById(R.id.recyclerViewContainer);
        Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.left_in);
        // Overrides whatever duration the left_in resource sets.
        animation.setDuration(500);
        m_ListLayout.startAnimation(animation);
    }

    /**
     * Turns single taps on grid items into ClickListener calls while leaving scrolling to the
     * RecyclerView.
     */
    class RecycleViewListener implements RecyclerView.OnItemTouchListener {
        private ClickListener m_ClickListener;
        private GestureDetector m_GestureDetector;

        public RecycleViewListener(Context i_Context, final RecyclerView i_RecyclerView, final ClickListener i_ClickListener) {
            m_ClickListener = i_ClickListener;
            m_GestureDetector = new GestureDetector(i_Context, new GestureDetector.SimpleOnGestureListener() {
                // Only recognises the tap: onInterceptTouchEvent makes the one click call for it.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Looks up the child in the activity's m_RecyclerView, which is the same view
            // changeView passes in as rv.
            View view = m_RecyclerView.findChildViewUnder(e.getX(), e.getY());
            // Because of the && order, the gesture detector only sees events that land on a child.
            // It returns true on the up event of a single tap, which fires one click with that
            // child's adapter position.
            if (view != null && m_ClickListener != null && m_GestureDetector.onTouchEvent(e)) {
                m_ClickListener.onClick(view, rv.getChildPosition(view));
            }
            // Returning false never takes over the touch stream, so scrolling keeps working.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    public interface ClickListener {
        void onClick(View view, int position);
    }

    /**
     * Replaces the Bluetooth icon with the check icon to show that devices were found.
     */
    private void setCheckSing() {
        m_BluetoothImage.setVisibility(View.GONE);
        m_CheckSingImage.setVisibility(View.VISIBLE);
    }
}
