/*
 * Edits a serial connection as two items: a device file line, left out on devices whose product
 * property matches one of four names, and a baud rate spinner whose choices come from a passed
 * JSON array. Values come from saved state or launch extras, and are returned as a bundle of
 * strings keyed by each item's name, the keys the caller reads back. Row clicks are ignored.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.obvonex.drivers10.fptr.R;

public class TTYSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Item names double as result keys, so serializeSettings writes back under these same strings.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "ComFile";
    public static final String EXTRA_DEVICE_BAUDRATE = "BaudRate";
    public static final String EXTRA_DEVICE_BAUDRATE_LIST = "BaudRateList";

    private List<OptionItem> options = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fptr_tty_settings_activity);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The keys in the launch extras and in the saved state are the same, because
        // onSaveInstanceState stores the bundle that serializeSettings builds plus the baud rate list.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        options = new ArrayList<>();
        // On matching devices the device file row is omitted, so the result has no ComFile key and
        // the caller uses its own default.
        if (!isSigma()) {
            OptionItemLineEdit itemAddr = new OptionItemLineEdit(EXTRA_DEVICE_ADDRESS, "Устройство", "");
            itemAddr.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_ADDRESS));
            options.add(itemAddr);
        }

        try {
            // If the list is missing or is not a JSON array, the baud rate item is left out.
            OptionItemSpinner optionModel = new OptionItemSpinner(EXTRA_DEVICE_BAUDRATE, "Скорость", "", new JSONArray(savedInstanceState.getString(EXTRA_DEVICE_BAUDRATE_LIST)));
            optionModel.setPrompt("Выберите скорость ККТ");
            optionModel.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_BAUDRATE));
            options.add(optionModel);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((ListView) findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
        ((ListView) findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // Set before super finishes the activity, so the caller receives the current values.
        result.putExtras(serializeSettings());
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putAll(serializeSettings());
        // The list has no option item, so it is copied from the launch intent to survive
        // recreation.
        outState.putString(EXTRA_DEVICE_BAUDRATE_LIST, getIntent().getStringExtra(EXTRA_DEVICE_BAUDRATE_LIST));
        super.onSaveInstanceState(outState);
    }

    private Bundle serializeSettings() {
        Bundle extras = new Bundle();
        for (int i = 0; i < options.size(); i++) {
            OptionItem option = options.get(i);
            extras.putString(option.getName(), option.getValueAsString());
        }

        return extras;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        return;
    }

    /**
     * Compares the product device property with four fixed names; an empty property matches none
     * of them.
     */
    private boolean isSigma() {
        String modelName = readProp("ro.product.device");

        return modelName.equals("sigma8") || (modelName.equals("sigma7")|| modelName.equals("c111") ||  modelName.equals("sigma10"));
    }

    private String readProp(String poroperty) {
        String result = "";
        try {
            // Stderr is merged into stdout, and only the last output line is kept. An I/O failure
            // returns an empty string.
            Process p = new ProcessBuilder("/system/bin/getprop", poroperty).redirectErrorStream(true).start();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                result = line;
            }
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
