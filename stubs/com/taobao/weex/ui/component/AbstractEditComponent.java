// Stand-in for Weex's text input component base class (the Weex SDK is not served here).
package com.taobao.weex.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.view.WXEditText;

/** Keeps the text before and after each edit, as the input events report it. */
public abstract class AbstractEditComponent extends WXComponent<WXEditText> {
    private String mBeforeText = "";
    private String mLastValue = "";

    /**
     * isLazy is ignored in this stub, while Weex's edit component passes it on to its base class.
     */
    public AbstractEditComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent);
    }

    @Override
    protected WXEditText initComponentHostView(Context context) {
        WXEditText editText = new WXEditText(context);
        appleStyleAfterCreated(editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mBeforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mLastValue = s.toString();
            }
        });
        return editText;
    }

    /**
     * This stub's body is empty, while in Weex this method applies the element's text styles to
     * the new field.
     */
    protected void appleStyleAfterCreated(WXEditText editText) {
    }
}
