/*
 * Extends the Weex image component so that an optional placeholder attribute is drawn before the
 * real source loads. setSrc reads the placeholder from the component's attributes and sends it to
 * the instance's image loader adapter with an empty URL. It then hands the real source to the
 * inherited setSrc.
 */
package com.dratalia.ebike.weex.Component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageSharpen;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.component.WXImage;
import com.taobao.weex.ui.component.WXVContainer;

public class WXCImage extends WXImage {

    public WXCImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);

    }

    @Override
    protected ImageView initComponentHostView(Context context) {
        return super.initComponentHostView(context);
    }

    @Override
    public void setSrc(String src) {

        String placeholder = null;
        // The lowercase key wins when both spellings are present, so an empty "placeholder" value
        // means no placeholder is shown even if "placeHolder" is set.
        if(getDomObject().getAttrs().containsKey("placeholder")){
            placeholder =  (String)getDomObject().getAttrs().get("placeholder");
        }else if(getDomObject().getAttrs().containsKey("placeHolder")){
            placeholder = (String)getDomObject().getAttrs().get("placeHolder");
        }

        // Show the placeholder image first, then load the real source
        if(!TextUtils.isEmpty(placeholder)){
            WXImageStrategy strategy = new WXImageStrategy();
            strategy.isClipping = true;
            strategy.isSharpen = getDomObject().getAttrs().getImageSharpen() == WXImageSharpen.SHARPEN;
            // The placeholder path goes through the instance's rewriteUri with type "image" before
            // it is stored on the strategy.
            strategy.placeHolder = getInstance().rewriteUri(Uri.parse(placeholder), "image").toString();
            IWXImgLoaderAdapter imgLoaderAdapter = getInstance().getImgLoaderAdapter();
            if (imgLoaderAdapter != null) {
                // An empty URL is passed, so this request carries only the placeholder in its
                // strategy. With no adapter the placeholder step is skipped, but the real source
                // still loads below.
                imgLoaderAdapter.setImage("", getHostView(), getDomObject().getAttrs().getImageQuality(), strategy);
            }
        }

        // Runs after the placeholder request, so the real image load is always issued last.
        super.setSrc(src);
    }
}
