// Stand-in for the zxing scanner screen (not served here): no camera runs here, so a run hands it the decoded text.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;

/**
 * Started for result; it waits until onDecoded is called (the stand-in's hook, playing the camera)
 * and then answers RESULT_OK with the String extra "result". Leaving it by back gives RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    public void onDecoded(String text) {
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }
}
