/*
 * Edits a network port's address and port as two text options, with the same flow as the Bluetooth
 * screen. onCreate fills them from saved state or the intent extras, and serializeSettings writes
 * them back as strings. The result is returned on back or up and also saved as the instance state.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ru.obvonex.drivers10.fptr.R;

/**
 * Sub-screen for a network port. It returns IPAddress and IPPort as string extras, which
 * SettingsActivity joins into "ip:port".
 */
public class TCPSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String EXTRA_DEVICE_ADDRESS = "IPAddress";
    public static final String EXTRA_DEVICE_PORT = "IPPort";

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
        OptionItemLineEdit itemAddr = new OptionItemLineEdit(EXTRA_DEVICE_ADDRESS, "IP-адрес", "");
        // A missing key gives null, which the option stores as an empty line.
        itemAddr.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_ADDRESS));
        options.add(itemAddr);
        OptionItemNumericEdit itemPort = new OptionItemNumericEdit(EXTRA_DEVICE_PORT, "Порт", "");
        // The port stays a string both in and out.
        itemPort.setValueAsString(savedInstanceState.getString(EXTRA_DEVICE_PORT));
        options.add(itemPort);

        ((ListView) findViewById(R.id.param_list)).setAdapter(new OptionItemArrayAdapter(this, options));
        ((ListView) findViewById(R.id.param_list)).setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtras(serializeSettings());
        // setResult comes before super.onBackPressed finishes the activity.
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys onCreate reads.
        outState.putAll(serializeSettings());
        super.onSaveInstanceState(outState);
    }

    private Bundle serializeSettings() {
        Bundle extras = new Bundle();
        for (int i = 0; i < options.size(); i++) {
            OptionItem option = options.get(i);
            // Unlike the Bluetooth screen, empty values are written too, so both keys are always
            // in the result.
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
        // Taps on rows do nothing here.
        return;
    }
}
