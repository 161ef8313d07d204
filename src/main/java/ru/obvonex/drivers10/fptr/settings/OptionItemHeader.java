package ru.obvonex.drivers10.fptr.settings;

/**
 * A section title in the settings list; its value is the title shown.
 */
public class OptionItemHeader extends OptionItem {
    private String value;

    public OptionItemHeader(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itHeader;
        value = text;
    }

    @Override
    public String getValueAsString() {
        return value;
    }

    @Override
    public void setValueAsString(String value) {
        this.value = value;
    }
}
