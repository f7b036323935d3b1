// Stand-in for Weex's engine settings (the Weex SDK is not served here).
package com.taobao.weex;

import com.taobao.weex.adapter.IWXImgLoaderAdapter;

public class InitConfig {
    private IWXImgLoaderAdapter imgAdapter;

    public IWXImgLoaderAdapter getImgAdapter() {
        return imgAdapter;
    }

    /**
     * Only the image adapter can be set; Weex's builder also takes http, storage and other
     * adapters.
     */
    public static class Builder {
        private final InitConfig config = new InitConfig();

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            config.imgAdapter = adapter;
            return this;
        }

        public InitConfig build() {
            return config;
        }
    }
}
