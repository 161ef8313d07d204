package ru.obvonex.drivers10.fptr.settings;

/**
 * The address of the device on the chosen port, edited on the port's own screen.
 */
public class OptionItemDevice extends OptionItem {
    private String deviceAddr = "";

    public OptionItemDevice(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itDevice;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr == null ? "" : deviceAddr;
    }

    /**
     * The address is shown as the row's hint, under its text.
     */
    @Override
    public String getTextHint() {
        return deviceAddr;
    }

    @Override
    public String getValueAsString() {
        return deviceAddr;
    }

    @Override
    public void setValueAsString(String value) {
        setDeviceAddr(value);
    }
}
