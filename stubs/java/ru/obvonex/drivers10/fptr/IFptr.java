// Stand-in for the fiscal register driver's interface IFptr (vendor AAR, not served): the members the app calls.
package ru.obvonex.drivers10.fptr;

import java.util.Date;

/**
 * Declares the fiscal register driver's settings, parameter, error and operation calls that the
 * app uses, plus port and parameter id constants; operations such as open or registration return
 * an int.
 */
public interface IFptr {
    int LIBFPTR_PORT_COM = 0;
    int LIBFPTR_PORT_USB = 1;
    int LIBFPTR_PORT_TCPIP = 2;
    int LIBFPTR_PORT_BLUETOOTH = 3;
    int LIBFPTR_PARAM_FISCAL_SIGN = 65626;

    void setSingleSetting(String key, String value);
    void applySingleSettings();
    String getSettings();
    void destroy();

    void setParam(int paramId, int value);
    void setParam(int paramId, long value);
    void setParam(int paramId, double value);
    void setParam(int paramId, boolean value);
    void setParam(int paramId, String value);
    void setParam(int paramId, Date value);
    void setParam(int paramId, byte[] value);
    String getParamString(int paramId);
    long getParamInt(int paramId);
    boolean getParamBool(int paramId);
    Date getParamDateTime(int paramId);
    byte[] getParamByteArray(int paramId);

    int errorCode();
    String errorDescription();

    int open();
    int close();
    int operatorLogin();
    int openShift();
    int report();
    int openReceipt();
    int registration();
    int payment();
    int closeReceipt();
    int cancelReceipt();
    int checkDocumentClosed();
    int continuePrint();
    int cashIncome();
    int cashOutcome();
    int queryData();
    int fnQueryData();
    int writeDateTime();
    int beginNonfiscalDocument();
    int printText();
    int printBarcode();
    int endNonfiscalDocument();
    int utilMapping();
    int utilFormNomenclature();
    int utilFormTlv();
    int beginMarkingCodeValidation();
    int getMarkingCodeValidationStatus();
    int acceptMarkingCode();
    int checkMarkingCodeValidationsReady();
}
