package ru.obvonex.drivers10.fptr.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice from a list. The list comes from the driver as a JSON array of {"value": ..., "label": "..."};
 * the value is stored in the settings and the label is shown.
 */
public class OptionItemSpinner extends OptionItem {
    private final List<String> values = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private int selectedItem = -1; // -1 = nothing chosen
    private String prompt = "";

    public OptionItemSpinner(String name, String text, String textHint, JSONArray items) throws JSONException {
        super(name, text, textHint);
        type = itemType.itSpinner;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            values.add(item.getString("value"));
            names.add(item.getString("label"));
        }
    }

    public List<String> getNames() {
        return names;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * The label of the chosen value, empty when nothing is chosen.
     */
    public String getLabel() {
        return selectedItem < 0 ? "" : names.get(selectedItem);
    }

    @Override
    public String getValueAsString() {
        return selectedItem < 0 ? "" : values.get(selectedItem);
    }

    /**
     * Chooses the item with this value; a value not in the list leaves nothing chosen.
     */
    @Override
    public void setValueAsString(String value) {
        selectedItem = values.indexOf(value);
    }
}
