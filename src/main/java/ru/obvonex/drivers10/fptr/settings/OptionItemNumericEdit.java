package ru.obvonex.drivers10.fptr.settings;

/**
 * A setting typed in as a number; the row's field takes digits only.
 */
public class OptionItemNumericEdit extends OptionItemLineEdit {

    public OptionItemNumericEdit(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itNumericEdit;
    }
}
