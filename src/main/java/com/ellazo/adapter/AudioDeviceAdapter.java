/*
 * Supplies the audio routes available during a call to a list, shown as icon-only buttons.
 * toDeviceList turns an unordered set of devices into the ordered list the adapter shows.
 * setDeviceIcon maps each device to a large or small drawable; it is used for these rows and is
 * public and static, so other buttons can use it too.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.portsip.PortSipEnumDefine.AudioDevice;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AudioDeviceAdapter extends BaseAdapter {
    List<AudioDevice> devices;
    Context context;

    public AudioDeviceAdapter(Context context, List<AudioDevice> data) {
        this.devices = data;
        this.context = context;
    }

    /**
     * Builds a fixed order whatever the set's order: earpiece, speaker, Bluetooth, wired headset.
     * Values outside these four are dropped. A set of {BLUETOOTH, EARPIECE} gives [EARPIECE,
     * BLUETOOTH], and a null set gives an empty list.
     */
    public static List<AudioDevice> toDeviceList(Set<AudioDevice> data) {
        List<AudioDevice> result = new ArrayList<AudioDevice>();

        if (data == null) return result;

        if (data.contains(AudioDevice.EARPIECE)) {
            result.add(AudioDevice.EARPIECE);
        }
        if (data.contains(AudioDevice.SPEAKER_PHONE)) {
            result.add(AudioDevice.SPEAKER_PHONE);
        }
        if (data.contains(AudioDevice.BLUETOOTH)) {
            result.add(AudioDevice.BLUETOOTH);
        }
        if (data.contains(AudioDevice.WIRED_HEADSET)) {
            result.add(AudioDevice.WIRED_HEADSET);
        }

        return result;
    }

    public static void setDeviceIcon(ImageButton btn, AudioDevice dev, boolean isLager) {
        // Starts with the receiver icon, so a device not matched by any case below shows the
        // earpiece image.
        int imgId = isLager ? R.drawable.call_telephone_receiver_ico : R.drawable.call_telephone_receiver_smaall_ico;
        switch (dev) {
            case BLUETOOTH:
                imgId = isLager ? R.drawable.call_bluetooth_ico : R.drawable.call_bluetooth_small_ico;
                break;
            case SPEAKER_PHONE:
                imgId = isLager ? R.drawable.call_speaker_ico : R.drawable.call_speaker_small_ico;
                break;
            case EARPIECE:
                imgId = isLager ? R.drawable.call_telephone_receiver_ico : R.drawable.call_telephone_receiver_smaall_ico;
                break;
            case WIRED_HEADSET:
                imgId = isLager ? R.drawable.call_headset_ico : R.drawable.call_headset_small_ico;
                break;
        }
        btn.setImageResource(imgId);
    }

    @Override
    public int getCount() {
        // A null device list counts as zero rows.
        return (this.devices != null) ? devices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position past the end yields null instead of throwing.
        if (devices.size() > position) {
            return devices.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioDevice device = (AudioDevice) getItem(position);
        // A new button is built on every call, and convertView is not reused.
        ImageButton btn = new ImageButton(context);
        // Not focusable or clickable itself, so a tap selects the list row.
        btn.setFocusable(false);
        btn.setClickable(false);
        setDeviceIcon(btn, device, false);
        return btn;
    }

}
