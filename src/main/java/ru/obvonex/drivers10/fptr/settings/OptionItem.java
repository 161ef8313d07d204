package ru.obvonex.drivers10.fptr.settings;

/**
 * Base for one row of the settings list; the adapter picks a layout from type and casts the row to
 * a subclass by it, so type and subclass must agree.
 */
abstract public class OptionItem {

    // Тип параметра
    public enum itemType {itNone, itNumericEdit, itCheckBox, itDevice, itSpinner, itLineEdit, itHeader, itLineChooseFolder
    }

    protected itemType type; // Тип параметра
    // Наименование параметра.
    // Данное поле массива не отображается на экране, по нему осуществляется сохранение настроек в базу
    private String name;

    private String text; // Текст параметра
    private String textHint; // Пояснение к тексту параметра
    /**
     * Starts false; only setValueChanged changes it, this class never sets it on its own.
     */
    private boolean isValueChanged = false; // Флаг, указывающий что значение было изменено

    /**
     * Конструктор
     *
     * @param name     Наименование параметра.
     *                 Данное поле массива не отображается на экране, по нему осуществляется сохранение и извлечение настроек из базы
     * @param text     Текст параметра
     * @param textHint Пояснение к тексту параметра
     */
    public OptionItem(String name, String text, String textHint) {
        this.name = name;
        // Always itNone here; a subclass must set type afterwards or the adapter shows the row as
        // plain text with no editing.
        this.type = itemType.itNone;
        this.text = text;
        this.textHint = textHint;
    }

    public itemType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getTextHint() {
        return textHint;
    }

    public String getName() {
        return name;
    }

    public boolean isValueChanged() {
        return isValueChanged;
    }

    public void setValueChanged(boolean isValueChanged) {
        this.isValueChanged = isValueChanged;
    }

    public abstract String getValueAsString();

    public abstract void setValueAsString(String value);
}
