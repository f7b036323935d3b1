// Stand-in for Weex's text field view (the Weex SDK is not served here).
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.EditText;

public class WXEditText extends EditText {
    public WXEditText(Context context) {
        super(context);
    }
}
