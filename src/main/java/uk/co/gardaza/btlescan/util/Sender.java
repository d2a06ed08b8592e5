package uk.co.gardaza.btlescan.util;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import uk.co.gardaza.btlescan.GattMethods.GattMethod;
import uk.co.gardaza.btlescan.services.BluetoothLeService;

/**
 * Process-wide queue of GATT operations. Each operation runs on its own thread once that thread
 * holds both semaphore permits.
 */
public class Sender {

    private static Sender ourInstance;
    private Context mContext;
    private Semaphore mSemaphore;
    private Queue<GattMethod> mGattMethodQueue;
    /**
     * The running operation's number and how many of its two permits it has not yet given back.
     */
    private int mOperation;
    private int mPermitsHeld;

    public static Sender getInstance(Context pContext) {
        if(ourInstance == null){
            // Only the application context is kept, so the singleton holds no activity.
            ourInstance = new Sender(pContext.getApplicationContext());
        }
        return ourInstance;
    }

    private Sender(Context pContext) {
        mContext = pContext;
        // A sender takes both permits, so only one communicate call proceeds until permits come
        // back from realeseLock or the timer.
        mSemaphore = new Semaphore(2);
        mGattMethodQueue = new LinkedList<GattMethod>();
    }

    private void executeGattMethod() {
        try {
            // Both permits at once: two threads holding one each would wait for each other.
            mSemaphore.acquire(2);
            final int operation = holdPermits();
            try {
                communicate();
            } finally {
                // The permits come back even when the call throws.
                startTheClockToRealeseLock(operation);
            }
        } catch (InterruptedException pE) {
            pE.printStackTrace();
        }
    }

    private synchronized void communicate() {

        // Each thread polls one item. Queue order decides which operation runs, not thread start
        // order.
        GattMethod lGattMethod = mGattMethodQueue.poll();
        int i = 0;

        // Tries the call up to three times while it returns false. Three failures broadcast the
        // disconnect action.
        while (i < 3 && !lGattMethod.controlerComunication()) {
            i++;
        }
        if (i == 3) {
            Intent intent = new Intent(BluetoothLeService.ACTION_GATT_DISCONNECTED);
            mContext.sendBroadcast(intent);
        }

    }

    private synchronized int holdPermits() {
        mPermitsHeld = 2;
        return ++mOperation;
    }

    private void startTheClockToRealeseLock(final int operation) {
        final Timer timer = new Timer();
        // Returns one permit after 10 ms and again every 10 ms after that, until the operation
        // holds none; then the timer and its thread end.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!realesePermit(operation)) {
                    timer.cancel();
                }
            }
        }, 10, 10);
    }

    /**
     * Lets the caller return a permit of the running operation without waiting for the timer.
     */
    public synchronized void realeseLock() {
        realesePermit(mOperation);
    }

    private synchronized boolean realesePermit(int operation) {
        if (operation != mOperation || mPermitsHeld == 0) {
            return false;
        }
        mPermitsHeld--;
        mSemaphore.release();
        return true;
    }

    public synchronized void addToSenderQueue(GattMethod pGattMethod) {
        mGattMethodQueue.add(pGattMethod);
        // Starts one thread per queued operation. Each thread blocks on the semaphore until
        // permits are free.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                executeGattMethod();
            }
        });
        thread.start();

    }
}
