/*
 * Single-line Weex text input that can switch to a numeric keyboard and exposes a "reset" property
 * that clears its contents. The constructor decides numeric mode from the type attribute, and
 * appleStyleAfterCreated applies it once the edit text exists. setReset empties both the view and
 * the cached text values held by an ancestor edit class.
 */
package com.dratalia.ebike.weex.Component;

import android.text.InputType;

import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.AbstractEditComponentFix;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.WXEditText;
import com.taobao.weex.utils.WXUtils;

import java.lang.reflect.Field;

public class WXCInput extends AbstractEditComponentFix {

    /**
     * Set only in the constructor, so it reflects the type attribute as it was when the component
     * was created.
     */
    private boolean isNumber = false;

    public WXCInput(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean isLazy) {
        super(instance, dom, parent, isLazy);
        if (dom.getAttrs().containsKey("type")) {
            // Only the exact value "number" enables numeric mode. A null type yields the default
            // "" and stays false.
            isNumber = "number".equals(WXUtils.getString(dom.getAttrs().get("type"), ""));
        }
    }

    /**
     * 重写父类方法、设置单行输入
     */
    @Override
    protected void appleStyleAfterCreated(WXEditText editText) {
        super.appleStyleAfterCreated(editText);
        editText.setSingleLine();
        if (isNumber) {
            // Plain TYPE_CLASS_NUMBER takes digits without the decimal or signed flags.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @WXComponentProp(name = "reset")
    public void setReset(String  reset) {
        WXEditText editText = getHostView();
        if(editText!=null){
            editText.setText("");
            editText.setSelection(0);
            // Clear the cached text state kept in the edit component base class
            try {
                // The fields are looked up two classes above the runtime class, and
                // getDeclaredField searches only that exact class. If either name is absent there,
                // the exception is printed and both cached values keep their old contents.
                Field preField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mBeforeText");
                Field lastField = this.getClass().getSuperclass().getSuperclass().getDeclaredField("mLastValue");
                preField.setAccessible(true);
                lastField.setAccessible(true);
                // Both caches are set to "" to match the text just cleared from the view.
                preField.set(this, "");
                lastField.set(this, "");
            }catch (NoSuchFieldException e){
                e.printStackTrace();
            }catch (IllegalAccessException iae){

            }
        }

    }

}
