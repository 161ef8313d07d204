package ru.obvonex.drivers10.fptr.settings;

/**
 * A setting typed in as a line of text. A null value is kept as an empty line.
 */
public class OptionItemLineEdit extends OptionItem {
    private String edit = "";

    public OptionItemLineEdit(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itLineEdit;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit == null ? "" : edit;
    }

    @Override
    public String getValueAsString() {
        return edit;
    }

    @Override
    public void setValueAsString(String value) {
        setEdit(value);
    }
}
