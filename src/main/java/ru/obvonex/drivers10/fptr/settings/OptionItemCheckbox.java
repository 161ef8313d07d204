/*
 * A checkbox option holding a boolean, whose string value round-trips through "true" and "false"
 * so screens can treat it like other options.
 */
package ru.obvonex.drivers10.fptr.settings;

/**
 * An on/off setting; its value as a string is "true" or "false".
 */
public class OptionItemCheckbox extends OptionItem {
    private boolean checked = false;

    public OptionItemCheckbox(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itCheckBox;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String getValueAsString() {
        return String.valueOf(checked);
    }

    @Override
    public void setValueAsString(String value) {
        // Only "true", in any letter case, gives true; null or any other text gives false.
        checked = Boolean.parseBoolean(value);
    }
}
