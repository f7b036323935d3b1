// Stand-in for Weex's image component (the Weex SDK is not served here).
package com.taobao.weex.ui.component;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageSharpen;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXDomObject;

import java.util.Collections;

/** Loads its src (with its placeholder) through the engine's image adapter and fires "load" with the outcome. */
public class WXImage extends WXComponent<ImageView> {
    public WXImage(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected ImageView initComponentHostView(Context context) {
        return new ImageView(context);
    }

    @WXComponentProp(name = "src")
    public void setSrc(String src) {
        IWXImgLoaderAdapter adapter = getInstance().getImgLoaderAdapter();
        if (src == null || adapter == null) {
            return;
        }
        WXImageStrategy strategy = new WXImageStrategy();
        strategy.isClipping = true;
        strategy.isSharpen = getDomObject().getAttrs().getImageSharpen() == WXImageSharpen.SHARPEN;
        // In this stub, load fires on every outcome and carries only success, while Weex fires it
        // only when the element listens for load and adds the image size.
        strategy.setImageListener((url, view, result, extra) ->
                getInstance().fireEvent(getRef(), "load", Collections.<String, Object>singletonMap("success", result)));
        // The element's placeholder goes to the adapter with the source, as the engine hands it on.
        Object placeholder = getDomObject().getAttrs().containsKey("placeholder")
                ? getDomObject().getAttrs().get("placeholder") : getDomObject().getAttrs().get("placeHolder");
        if (placeholder != null) {
            strategy.placeHolder = getInstance().rewriteUri(Uri.parse(placeholder.toString()), "image").toString();
        }
        String url = getInstance().rewriteUri(Uri.parse(src), "image").toString();
        adapter.setImage(url, getHostView(), getDomObject().getAttrs().getImageQuality(), strategy);
    }
}
