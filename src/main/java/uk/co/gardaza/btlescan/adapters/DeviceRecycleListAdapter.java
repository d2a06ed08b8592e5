/*
 * Binds a list of Bluetooth LE devices to RecyclerView rows inflated from device_list_bar. Each
 * bind fills the row's name and address, and picks a border and icon from the device's controller
 * character. It also slides the row in from the right the first time a position is bound. The
 * field lastPosition persists across binds, so the slide-in runs at most once per position for the
 * adapter's whole lifetime. notifyData swaps the list and forces every visible row to rebind.
 */
package uk.co.gardaza.btlescan.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import uk.co.gardaza.bluetoothlelib.device.BluetoothLeDevice;
import uk.co.gardaza.btlescan.R;

public class DeviceRecycleListAdapter extends RecyclerView.Adapter<DeviceRecycleListAdapter.DeviceViewHolder> {

    private LayoutInflater m_Inflate;
    private static int m_AddDilay = 0;
    private Context m_Context;

    private List<BluetoothLeDevice> m_BluetoothLeDevices = Collections.emptyList();

    /**
     * -1 makes position 0 count as new on the very first bind, so the first row also animates.
     */
    private int lastPosition = -1;


    public DeviceRecycleListAdapter(Context i_Context, List<BluetoothLeDevice> i_BluetoothLeDevices) {
        super();
        m_Inflate = LayoutInflater.from(i_Context);
        m_Context = i_Context;
        // Only the caller's list reference is kept, not a copy, so later changes to that list show
        // up once the adapter is notified.
        m_BluetoothLeDevices = i_BluetoothLeDevices;
    }


    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's layout params resolve against the
        // RecyclerView, which attaches the view itself.
        View view = m_Inflate.inflate(R.layout.device_list_bar, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final BluetoothLeDevice device = m_BluetoothLeDevices.get(position);

        // Keeps the local name from its fifth character on. A name of exactly four characters
        // becomes empty and falls through to the unknown-device text below.
        String deviceName = (device.getLocalName()).substring(4);
        final double rssi = device.getRssi();

        if (deviceName != null && deviceName.length() > 0)
            holder.deviceName.setText(deviceName);
        else
            holder.deviceName.setText(R.string.unknown_device);

        // The animation is decided from the row's position, not from the device, so a rebound
        // holder at an already-seen position stays still.
        animateHolder(holder, position);
        selectIcon(holder, device.getController());

        holder.deviceAddress.setText(device.getAddress());
    }

    /**
     * Every branch sets both the background and the icon, so a recycled holder never keeps the
     * previous device's drawables. 'D' gets the 420 card, 'R'/'Z' the irrigation card with a green
     * border, 'H'/'X' the pulse card, and 'Q'/'Y' the pressure card. Any other character gets the
     * default group icon.
     */
    private void selectIcon(DeviceViewHolder holder, char controller) {
        switch (controller) {
            case 'D':
                holder.frameBackground.setBackgroundResource(R.drawable.border_blue);
                holder.deviceIcon.setImageResource(R.drawable.cards_420);
                break;
            case 'R':
            case 'Z':
                holder.frameBackground.setBackgroundResource(R.drawable.green_border);
                holder.deviceIcon.setImageResource(R.drawable.cards_irrigation);
                break;
            case 'H':
            case 'X':
                holder.frameBackground.setBackgroundResource(R.drawable.border_blue);
                holder.deviceIcon.setImageResource(R.drawable.cards_pulse);
                break;
            case 'Q':
            case 'Y':
                holder.frameBackground.setBackgroundResource(R.drawable.border_blue);
                holder.deviceIcon.setImageResource(R.drawable.cards_pressure);
                break;
            default:
                holder.frameBackground.setBackgroundResource(R.drawable.border_blue);
                holder.deviceIcon.setImageResource(R.drawable.ic_group_tump_6);
        }
    }

    /**
     * Animates only positions beyond the highest one animated so far. For example, with rows 0–4
     * shown, lastPosition is 4: scrolling to row 5 slides it 1000 px in over 1000 ms, while
     * scrolling back to row 2 does not. notifyData never resets lastPosition, so after a list swap
     * only positions past the old maximum animate.
     */
    private void animateHolder(DeviceViewHolder holder, int position) {
        if (position > lastPosition) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "translationX", 1000, 0);
            animator.setDuration(1000);

            animator.start();
            lastPosition = position;
        }
    }


    /**
     * An out-of-range position surfaces as the IndexOutOfBoundsException thrown by List.get.
     */
    public BluetoothLeDevice getCurrentDevice(int position) throws IndexOutOfBoundsException {
        return m_BluetoothLeDevices.get(position);
    }

    /**
     * Replaces the list reference and rebinds every row.
     */
    public void notifyData(List<BluetoothLeDevice> i_BluetoothLeDevices) {
        m_BluetoothLeDevices = i_BluetoothLeDevices;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return m_BluetoothLeDevices.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so onBindViewHolder does not search
     * the view tree on every bind.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {

        TextView deviceName;
        TextView deviceAddress;
        ImageView deviceIcon;
        LinearLayout m_CardLayout;
        FrameLayout frameBackground;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceName = (TextView) itemView.findViewById(R.id.device_name);
            deviceAddress = (TextView) itemView.findViewById(R.id.device_mac);
            deviceIcon = (ImageView) itemView.findViewById(R.id.device_icon);
            frameBackground = (FrameLayout) itemView.findViewById(R.id.frame_background);
            m_CardLayout = (LinearLayout) itemView.findViewById(R.id.card_layout);
        }
    }

}
