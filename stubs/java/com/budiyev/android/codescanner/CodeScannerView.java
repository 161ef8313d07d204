// Stand-in for the camera code scanner library's preview view (not served): an empty frame where the camera picture would be.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    private CodeScanner codeScanner;

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The scanner working this view, null before one is made; a run shows it codes with decode. */
    public CodeScanner getCodeScanner() { return codeScanner; }

    void setCodeScanner(CodeScanner codeScanner) { this.codeScanner = codeScanner; }
}
