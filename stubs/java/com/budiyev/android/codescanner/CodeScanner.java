// Stand-in for the camera code scanner library's CodeScanner (not served): there is no camera, so a run shows it a code with decode.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.Result;

import java.nio.charset.StandardCharsets;

public class CodeScanner {
    private DecodeCallback decodeCallback;
    private boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
        view.setCodeScanner(this);
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) { this.decodeCallback = decodeCallback; }
    public void startPreview() { previewActive = true; }
    public void stopPreview() { previewActive = false; }
    public void releaseResources() { previewActive = false; }

    /**
     * A code in front of the camera: while the preview runs it is delivered to the decode callback on the
     * caller's thread, and the preview stops as after a real decode. Returns whether it was delivered.
     */
    public boolean decode(String text) {
        if (!previewActive || decodeCallback == null) return false;
        previewActive = false;
        decodeCallback.onDecoded(new Result(text, text.getBytes(StandardCharsets.UTF_8), null, null));
        return true;
    }
}
