package ru.obvonex.drivers10.fptr.settings;

/**
 * A folder path, chosen in the folder dialog rather than typed; a disabled row cannot open the dialog.
 */
public class OptionItemLineChooseFolder extends OptionItemLineEdit {
    private boolean enabled = true;

    public OptionItemLineChooseFolder(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itLineChooseFolder;
    }

    public boolean getEnable() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
