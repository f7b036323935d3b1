// Stand-in for Weex's image load options (the Weex SDK is not served here).
package com.taobao.weex.common;

import android.widget.ImageView;

import java.util.Map;

public class WXImageStrategy {
    public boolean isClipping;
    public boolean isSharpen;
    public String placeHolder;
    private ImageListener imageListener;

    public ImageListener getImageListener() {
        return imageListener;
    }

    public void setImageListener(ImageListener listener) {
        imageListener = listener;
    }

    public interface ImageListener {
        void onImageFinish(String url, ImageView imageView, boolean result, Map extra);
    }
}
