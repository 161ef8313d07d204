/*
 * Edits the device connection settings held as one JSON object. It reads them from saved state or
 * launch extras, falling back to the library's current settings, and builds a list of option items
 * whose choice lists come from the library. Current values are written back into the JSON whenever
 * the settings must be handed on. The Device item shows a combined address whose form depends on
 * the selected port; clicking it serializes the current values and opens a port-specific
 * sub-activity, whose answer is merged back in onActivityResult. A static flag keeps a second
 * folder chooser from opening while one is shown.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.Fptr;
import ru.obvonex.drivers10.fptr.IFptr;
import ru.obvonex.drivers10.fptr.R;

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, FolderChooserDialog.FolderCallback {
    /**
     * Key under which the settings JSON string arrives in the extras, is kept in saved state and
     * is returned as the result.
     */
    public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";
    /**
     * Name of the Device option item; onContentChanged finds that item by this name.
     */
    private static final String LIBFPTR_SETTING_DEVICE = "Device";

    private static final int REQUEST_DEVICE_SETTINGS = 1;

    private OptionItemArrayAdapter optionsAdapter;
    /**
     * Built fresh by createOptionsAdapter; its order is the display order, and serializeSettings
     * walks it to write values back.
     */
    private List<OptionItem> options = null;
    /**
     * Working copy of the settings that serializeSettings updates in place, so keys with no option
     * item, such as the Bluetooth flags, survive a round trip.
     */
    private JSONObject settings;
    /**
     * Baud rate choices fetched once in createOptionsAdapter and handed to the serial-port
     * sub-activity as a JSON string.
     */
    private JSONArray baudRateList = null;
    private OptionItemSpinner optionPort;
    private OptionItemDevice optionDevice;
    /**
     * Last port label seen by onContentChanged; it starts empty, so the first call with the port
     * item present refreshes the Device address.
     */
    private String LabelPort = "";

    /**
     * Static, so it is shared across instances: it is set false when the folder dialog opens and
     * back to true when a folder is picked or the dialog is dismissed.
     */
    private static boolean showChoosePath = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fptr_settings_activity);
        // Both the framework and the support action bar are given the Up arrow; whichever one
        // exists is configured.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On a fresh start the launch extras take the place of saved state, since both carry the
        // JSON under DEVICE_SETTINGS.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        // A missing bundle, a missing key or invalid JSON leaves settings null, and
        // createOptionsAdapter then fills it from the library.
        try {
            settings = new JSONObject(savedInstanceState.getString(DEVICE_SETTINGS));
        } catch (JSONException | NullPointerException e) {
            //no action needed
        }

        // Must run before the adapter is built, because it fills options and may fill settings.
        createOptionsAdapter();

        optionsAdapter = new OptionItemArrayAdapter(this, options);
        ((ListView)findViewById(R.id.param_list)).setAdapter(optionsAdapter);
        ((ListView)findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    /**
     * Builds the option items in display order, each seeded from settings with a default when its
     * key is absent. A temporary Fptr supplies each choice list: setting parameter 65652 to a
     * setting name, calling utilMapping and parsing parameter 65653 as a JSON array.
     */
    private void createOptionsAdapter() {
        options = new ArrayList<>();

        IFptr fptr = new Fptr(this.getApplication());

        // Reached only when neither saved state nor extras gave valid JSON.
        if(settings == null) {
            try {
                settings = new JSONObject(fptr.getSettings());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        try {
            fptr.setParam(65652, "BaudRate");
            fptr.utilMapping();
            baudRateList = new JSONArray(fptr.getParamString(65653));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OptionItemCheckbox checkboxItem = new OptionItemCheckbox("AutoReconnect", "Автоматически восстанавливать связь с ККТ", "");
        checkboxItem.setChecked(settings.optBoolean("AutoReconnect", false));
        options.add(checkboxItem);

        try {
            fptr.setParam(65652, "Model");
            fptr.utilMapping();
            // If the list does not parse, the Model item is not added, so serializeSettings never
            // writes a Model key.
            OptionItemSpinner optionModel = new OptionItemSpinner("Model", "Модель ККТ", "", new JSONArray(fptr.getParamString(65653)));
            optionModel.setPrompt("Выберите модель ККТ");
            optionModel.setValueAsString(settings.optString("Model"));
            options.add(optionModel);
        } catch (JSONException e) {
            e.printStackTrace();        }

        OptionItemLineEdit optionAccessPassword = new OptionItemLineEdit("AccessPassword", "Пароль доступа", "Пароль доступа к ККТ");
        optionAccessPassword.setValueAsString(settings.optString("AccessPassword", "0"));
        options.add(optionAccessPassword);

        OptionItemLineEdit optionUserPassword = new OptionItemLineEdit("UserPassword", "Пароль пользователя", "Пароль пользователя по умолчанию");
        optionUserPassword.setValueAsString(settings.optString("UserPassword", "30"));
        options.add(optionUserPassword);

        try {
            fptr.setParam(65652, "Port");
            fptr.utilMapping();
            optionPort = new OptionItemSpinner("Port", "Порт", "Способ связи с ККТ", new JSONArray(fptr.getParamString(65653)));
            optionPort.setPrompt("Выберите порт");
            // The spinner shows USB when the settings have no Port key.
            optionPort.setValueAsString(settings.optString("Port", String.valueOf(Fptr.LIBFPTR_PORT_USB)));
            options.add(optionPort);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Device address form is chosen from the stored port. Bluetooth shows the MAC address,
        // TCP/IP shows address:port, USB shows nothing and COM shows file:baudrate; for example, a
        // missing BaudRate gives "<ComFile>:115200". Any other port leaves the address unset.
        int port = Integer.parseInt(settings.optString("Port"));
        optionDevice = new OptionItemDevice(LIBFPTR_SETTING_DEVICE, "Устройство", "");
        if (port == Fptr.LIBFPTR_PORT_BLUETOOTH) {
            optionDevice.setDeviceAddr(settings.optString("MACAddress"));
        } else if (port == Fptr.LIBFPTR_PORT_TCPIP) {
            String addr = settings.optString("IPAddress", "192.168.1.1") + ":" + settings.optString("IPPort", "5555");
            optionDevice.setDeviceAddr(addr);
        } else if (port == Fptr.LIBFPTR_PORT_USB) {
            optionDevice.setDeviceAddr("");
        } else if (port == Fptr.LIBFPTR_PORT_COM) {
            String comFile = settings.optString("ComFile", "/dev/ttyMT1");
            String baudrate = settings.optString("BaudRate", String.valueOf(115200));
            optionDevice.setDeviceAddr(comFile + ":" + baudrate);
        }
        options.add(optionDevice);

        try {
            fptr.setParam(65652, "OfdChannel");
            fptr.utilMapping();
            OptionItemSpinner optionOfdChannel = new OptionItemSpinner("OfdChannel", "Канал до ОФД", "", new JSONArray(fptr.getParamString(65653)));
            optionOfdChannel.setPrompt("Выберите канал до ОФД");
            // The OFD channel defaults to 0.
            optionOfdChannel.setValueAsString(settings.optString("OfdChannel", String.valueOf(0)));
            options.add(optionOfdChannel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OptionItemCheckbox checkboxCasheDraverInvert = new OptionItemCheckbox("InvertCashDrawerStatus", "Инвертировать состояние денежного ящика", "");
        checkboxCasheDraverInvert.setChecked(settings.optBoolean("InvertCashDrawerStatus",false));
        options.add(checkboxCasheDraverInvert);

        // The scripts checkbox has no stored state of its own: it is checked when LibraryPath is
        // non-empty, but serializeSettings still writes its name as a boolean key.
        OptionItemCheckbox checkboxScriptEnable = new OptionItemCheckbox("optionEnableScript", "Активировать пользовательсике скрипты", "");
        if (settings.optString("LibraryPath","").isEmpty()) {
            checkboxScriptEnable.setChecked(false); }
        else{
            checkboxScriptEnable.setChecked(true); }
        options.add(checkboxScriptEnable);

        // The folder item is enabled only when a path is stored, matching the checkbox.
        OptionItemLineChooseFolder optionScriptsPath = new OptionItemLineChooseFolder("LibraryPath", "Путь к скриптам", "");
        if (settings.optString("LibraryPath","").isEmpty()) { 
            optionScriptsPath.setEnabled(false); }
        else{
            optionScriptsPath.setEnabled(true); }
        optionScriptsPath.setValueAsString(settings.optString("LibraryPath", ""));
        options.add(optionScriptsPath);

        // The library instance was needed only for the choice lists above.
        fptr.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Merges the sub-activity's answer into the Device item for the port the spinner shows,
        // which is the port the sub-activity was opened for.
        switch (requestCode) {
            case REQUEST_DEVICE_SETTINGS:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    int port = Integer.parseInt(optionPort.getValueAsString());
                    if (port == Fptr.LIBFPTR_PORT_BLUETOOTH) {
                        // The old address is kept when the result carries no device address.
                        optionDevice.setDeviceAddr(extras.getString(BluetoothSettingsActivity.EXTRA_DEVICE_ADDRESS, optionDevice.getDeviceAddr()));
                        try {
                            // The Bluetooth flags have no option item, so they go straight into
                            // settings, where serializeSettings leaves them alone.
                            settings.put("AutoEnableBluetooth", extras.getBoolean("AutoEnableBluetooth"));
                            settings.put("AutoDisableBluetooth", extras.getBoolean("AutoDisableBluetooth"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (port == Fptr.LIBFPTR_PORT_TCPIP) {
                        optionDevice.setDeviceAddr(extras.getString(TCPSettingsActivity.EXTRA_DEVICE_ADDRESS) + ":" + extras.getString(TCPSettingsActivity.EXTRA_DEVICE_PORT));
                    } else if (port == Fptr.LIBFPTR_PORT_COM) {
                        String comFile = extras.getString(TTYSettingsActivity.EXTRA_DEVICE_ADDRESS);
                        if ( comFile == null) { comFile = "/dev/ttyMT1"; }
                        optionDevice.setDeviceAddr(comFile + ":" + extras.getString(TTYSettingsActivity.EXTRA_DEVICE_BAUDRATE));
                    }

                    // Copies the new address into settings before the list is redrawn.
                    serializeSettings();
                    optionsAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Hands back the serialized JSON under DEVICE_SETTINGS; the result must be set before
        // super finishes the activity.
        Intent result = new Intent();
        result.putExtra(DEVICE_SETTINGS, serializeSettings());
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the key onCreate reads, so a recreated activity rebuilds from the current
        // values.
        outState.putString(DEVICE_SETTINGS, serializeSettings());

        super.onSaveInstanceState(outState);
    }

    /**
     * Copies every option item into settings and returns it as a string. Checkbox items store a
     * boolean under their name, the Device item is split into port-specific keys, and all other
     * items store their string value.
     */
    private String serializeSettings() {
        for (int i = 0; i < options.size(); i++) {
            OptionItem option = options.get(i);
            try {
                if (option.type == OptionItem.itemType.itDevice) {
                    OptionItemDevice optionDevice = (OptionItemDevice) option;
                    int port = Integer.parseInt(optionPort.getValueAsString());
                    String addr = optionDevice.getDeviceAddr();
                    String temp[] = null;
                    switch (port) {
                        case Fptr.LIBFPTR_PORT_COM:
                            // COM and TCP/IP addresses are split on ':'; "host:5555" gives
                            // IPAddress "host" and IPPort "5555". Any other number of parts leaves
                            // the earlier keys unchanged, and USB writes nothing.
                            temp = addr.split(":");
                            if (temp.length == 2) {
                                settings.put("ComFile", temp[0]);
                                settings.put("BaudRate", temp[1]);
                            }
                            break;
                        case Fptr.LIBFPTR_PORT_BLUETOOTH:
                            // The Bluetooth address is stored whole, without splitting.
                            settings.put("MACAddress", addr);
                            break;
                        case Fptr.LIBFPTR_PORT_TCPIP:
                            temp = addr.split(":");
                            if (temp.length == 2) {
                                settings.put("IPAddress", temp[0]);
                                settings.put("IPPort", temp[1]);
                            }
                            break;
                    }
                } else if (option.type == OptionItem.itemType.itCheckBox) {
                    OptionItemCheckbox checkbox = (OptionItemCheckbox) option;
                    settings.put(option.getName(), checkbox.isChecked());
                } else {
                    settings.put(option.getName(), option.getValueAsString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return settings.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back, so the result is returned in the same way.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OptionItem option = options.get(position);

        switch (option.type) {
            case itDevice:
                int port = Integer.parseInt(optionPort.getValueAsString());
                // Serializes first, so the sub-activity is started with the values now on screen
                // rather than stale ones.
                serializeSettings();

                Intent intent = null;
                if (port == Fptr.LIBFPTR_PORT_BLUETOOTH) {
                    intent = new Intent(this, BluetoothSettingsActivity.class);
                    intent.putExtra("AutoDisableBluetooth", settings.optBoolean("AutoDisableBluetooth"));
                    intent.putExtra("AutoEnableBluetooth", settings.optBoolean("AutoEnableBluetooth"));
                } else if (port == Fptr.LIBFPTR_PORT_TCPIP) {
                    intent = new Intent(this, TCPSettingsActivity.class);
                    intent.putExtra(TCPSettingsActivity.EXTRA_DEVICE_ADDRESS, settings.optString("IPAddress"));
                    intent.putExtra(TCPSettingsActivity.EXTRA_DEVICE_PORT, settings.optString("IPPort"));
                } else if (port == Fptr.LIBFPTR_PORT_COM) {
                    intent = new Intent(this, TTYSettingsActivity.class);
                    intent.putExtra(TTYSettingsActivity.EXTRA_DEVICE_ADDRESS, settings.optString("ComFile"));
                    intent.putExtra(TTYSettingsActivity.EXTRA_DEVICE_BAUDRATE, settings.optString("BaudRate"));
                    // TTYSettingsActivity parses this string back into its baud rate spinner.
                    intent.putExtra(TTYSettingsActivity.EXTRA_DEVICE_BAUDRATE_LIST, baudRateList.toString());
                } else {
                    // USB and any other port have no sub-activity, so the click does nothing.
                    break;
                }
                startActivityForResult(intent, REQUEST_DEVICE_SETTINGS);
                break;
            case itCheckBox:
                OptionItemCheckbox checkbox = (OptionItemCheckbox)options.get(position);

                // Flips the row's check box widget to the opposite of the item's current state.
                CompoundButton checkBoxScript = (CompoundButton)view.findViewById(R.id.checkBox);
                if (checkBoxScript != null) {
                    checkBoxScript.setChecked(!(checkbox.isChecked()));
                }
                // For the scripts checkbox, the first folder item is enabled, or cleared and
                // disabled, to follow the checkbox, and the list is redrawn.
                if (checkbox.getName() == "optionEnableScript") {
                    int index = 0;
                    for (index = 0; index < options.size(); index++) {
                        OptionItem optionScriptsFolder = options.get(index);
                        if (optionScriptsFolder.type == OptionItem.itemType.itLineChooseFolder) {
                            OptionItemLineChooseFolder optionItemLineChooseFolder = (OptionItemLineChooseFolder)optionScriptsFolder;

                            if (checkbox.isChecked()) {
                                optionItemLineChooseFolder.setEnabled(true);
                            }else{
                                optionItemLineChooseFolder.setEdit("");
                                optionItemLineChooseFolder.setEnabled(false);
                            }
                            break;
                        }
                    }
                    optionsAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Opens the folder chooser at the external storage root only while no chooser is open, then
     * blocks further opens until onFolderSelection or onFolderChooserDismissed resets the flag.
     */
    public void ChooseFolderClick(View view) {
        if (showChoosePath) {
            new FolderChooserDialog.Builder(view.getContext())
                    .initialPath(Environment.getExternalStorageDirectory().toString())
                    .tag("optional-identifier")
                    .show(getSupportFragmentManager());
            showChoosePath = false;
        }
    }

    @Override
    public void onContentChanged() {
        // setContentView in onCreate calls this before optionPort exists, hence the null check.
        // When the spinner label changes, the Device address is rebuilt for the newly selected
        // port from the stored keys, using the same formats and defaults as createOptionsAdapter.
        if ((optionPort != null) && (LabelPort != optionPort.getLabel())) {
            LabelPort = optionPort.getLabel();
            int port = optionPort.getSelectedItem();

            for (int i = 0; i < options.size(); i++) {
                OptionItem option = options.get(i);
                if (option.getName() == LIBFPTR_SETTING_DEVICE) {
                    if (option.type == OptionItem.itemType.itDevice) {
                        OptionItemDevice optionDevice = (OptionItemDevice) option;
                        if (port == Fptr.LIBFPTR_PORT_BLUETOOTH) {
                            optionDevice.setDeviceAddr(settings.optString("MACAddress"));
                        } else if (port == Fptr.LIBFPTR_PORT_TCPIP) {
                            String addr = settings.optString("IPAddress", "192.168.1.1") + ":" + settings.optString("IPPort", "5555");
                            optionDevice.setDeviceAddr(addr);
                        } else if (port == Fptr.LIBFPTR_PORT_USB) {
                            optionDevice.setDeviceAddr("");
                        } else if (port == Fptr.LIBFPTR_PORT_COM) {
                            String comFile = settings.optString("ComFile", "/dev/ttyMT1");
                            String baudrate = settings.optString("BaudRate", String.valueOf(115200));
                            optionDevice.setDeviceAddr(comFile + ":" + baudrate);
                        }
                        optionsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void onFolderSelection(FolderChooserDialog dialog, File folder) {
        // The chooser is re-enabled first, so a failing canonical path lookup does not leave it
        // blocked.
        showChoosePath = true;
        int index = 0;
        try {
            for (index = 0; index < options.size(); index++) {
                OptionItem optionScriptsFolder = options.get(index);
                if (optionScriptsFolder.type == OptionItem.itemType.itLineChooseFolder) {
                    OptionItemLineChooseFolder optionItemLineChooseFolder = (OptionItemLineChooseFolder)optionScriptsFolder;
                    optionItemLineChooseFolder.setEdit(folder.getCanonicalPath());
                    break;
                }
            }
            try {
                // The canonical path goes into both the first folder item and LibraryPath before
                // everything is serialized again.
                settings.put("LibraryPath", folder.getCanonicalPath());
                serializeSettings();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            optionsAdapter.notifyDataSetChanged();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
        // A dismissal without a choice also re-enables the chooser.
        showChoosePath = true;
        optionsAdapter.notifyDataSetChanged();
    }

}
