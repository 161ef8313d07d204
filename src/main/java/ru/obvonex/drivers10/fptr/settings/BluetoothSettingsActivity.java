/*
 * Edits the Bluetooth port settings: a spinner of paired devices and two on/off options. onCreate
 * fills these from saved state, or from the launching intent's extras on first start, and shows
 * them with OptionItemArrayAdapter. serializeSettings turns the list back into a Bundle keyed by
 * option name. That Bundle serves both as the result on back or up and as the saved instance
 * state, so a recreated screen reads back its own values under the same keys. onItemClick toggles
 * checkbox rows.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.R;

/**
 * Sub-screen for a Bluetooth port: the register is chosen among the paired devices. It returns
 * MACAddress (only when a device is chosen) and the two AutoEnable/AutoDisable flags.
 */
public class BluetoothSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * These keys name the options and serve as the Bundle keys both on input and in the result.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "MACAddress";
    public static final String EXTRA_AUTO_ENABLE = "AutoEnableBluetooth";
    public static final String EXTRA_AUTO_DISABLE = "AutoDisableBluetooth";

    /**
     * Filled once in onCreate; its order matches the list rows, which onItemClick relies on.
     */
    private List<OptionItem> options = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fptr_settings_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            // On first start the values come from the intent that opened the screen.
            savedInstanceState = getIntent().getExtras();
        }

        options = new ArrayList<>();
        try {
            // A JSONException here drops the device row, and only the two checkboxes are shown.
            OptionItemSpinner itemDevice = new OptionItemSpinner(EXTRA_DEVICE_ADDRESS, "Устройство", "Сопряженные устройства", pairedDevices());
            itemDevice.setPrompt("Выберите устройство");
            // An address that is not among the paired devices leaves nothing chosen.
            itemDevice.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_ADDRESS));
            options.add(itemDevice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OptionItemCheckbox itemEnable = new OptionItemCheckbox(EXTRA_AUTO_ENABLE, "Включать Bluetooth при подключении", "");
        // getBoolean gives false when the key is absent.
        itemEnable.setChecked(savedInstanceState.getBoolean(EXTRA_AUTO_ENABLE));
        options.add(itemEnable);
        OptionItemCheckbox itemDisable = new OptionItemCheckbox(EXTRA_AUTO_DISABLE, "Выключать Bluetooth при отключении", "");
        itemDisable.setChecked(savedInstanceState.getBoolean(EXTRA_AUTO_DISABLE));
        options.add(itemDisable);

        ((ListView) findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
        ((ListView) findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    /**
     * Name and address of each paired device. Without an adapter or the permission to list them the
     * list is empty.
     */
    private JSONArray pairedDevices() throws JSONException {
        JSONArray devices = new JSONArray();
        // getDefaultAdapter returns null on a device without Bluetooth, which leaves the list
        // empty.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    // value holds the address stored in the setting; label is the name followed by
                    // the address in brackets, so two devices with the same name can still be told
                    // apart.
                    devices.put(new JSONObject().put("value", device.getAddress()).put("label", device.getName() + " (" + device.getAddress() + ")"));
                }
            }
        } catch (SecurityException e) {
            // Devices already added before the exception stay in the list.
            e.printStackTrace();
        }
        return devices;
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with the current settings, so leaving the screen saves the
        // edits.
        Intent result = new Intent();
        result.putExtras(serializeSettings());
        // setResult must come before super.onBackPressed finishes the activity, or the caller gets
        // no data.
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys onCreate reads, so a recreated screen keeps the edits.
        outState.putAll(serializeSettings());
        super.onSaveInstanceState(outState);
    }

    private Bundle serializeSettings() {
        Bundle extras = new Bundle();
        for (int i = 0; i < options.size(); i++) {
            OptionItem option = options.get(i);
            // Checkboxes are always stored as booleans; other items only when non-empty, so with
            // no device chosen MACAddress is left out.
            if (option.getType() == OptionItem.itemType.itCheckBox) {
                extras.putBoolean(option.getName(), ((OptionItemCheckbox) option).isChecked());
            } else if (!option.getValueAsString().isEmpty()) {
                extras.putString(option.getName(), option.getValueAsString());
            }
        }
        return extras;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed, so it also returns the result.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A tap on a checkbox row toggles it, as on the main settings screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes options directly, as the adapter is built from the same list.
        if (options.get(position).getType() == OptionItem.itemType.itCheckBox) {
            CompoundButton checkBox = view.findViewById(R.id.checkBox);
            if (checkBox != null) {
                // The new state is the inverse of the item's stored flag, not of the view; a row
                // without a checkBox view is left alone.
                checkBox.setChecked(!((OptionItemCheckbox) options.get(position)).isChecked());
            }
        }
    }
}
