package com.dratalia.ebike.weex.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKManager;

public class WeexImageLoader implements IWXImgLoaderAdapter {


    /**
     * Looks up a mipmap by bare name, e.g. "loading". getIdentifier returns 0 when no such
     * resource exists, and this method returns -1 when there are no Resources. Callers test "> 0",
     * so both count as missing.
     */
    private int getMipmapResId(Context context, String mipmapSrc) {

        Resources resources = context.getResources();
        if (resources != null) {

            return resources.getIdentifier(mipmapSrc, "mipmap", context.getPackageName());

        } else {
            Log.d("imageadapter", "not found : " + mipmapSrc);
        }
        return -1;
    }

    @Override
    public void setImage(final String url,
                         final ImageView view,
                         final WXImageQuality quality,
                         final WXImageStrategy strategy) {

        // Everything runs in a posted Runnable because the view and its observer are touched only
        // on the UI thread. The 0L delay queues it without waiting.
        WXSDKManager.getInstance().postOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (view == null || view.getLayoutParams() == null) {
                    return;
                }

                int targetWidth = view.getLayoutParams().width;
                int targetHeight = view.getLayoutParams().height;

                // MATCH_PARENT and WRAP_CONTENT are negative, so any size not set in pixels takes
                // this path. The listener removes itself on its first callback and then calls
                // setImage again.
                if (targetWidth <= 0 || targetHeight <= 0) {
                    //wait for the layout to finish
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                            .OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                            setImage(url, view, quality, strategy);
                        }
                    });
                    return;
                }
                Context context;

                // The application's base context is preferred over the view's context when it
                // exists.
                if (WXEnvironment.getApplication().getBaseContext() != null) {
                    context = WXEnvironment.getApplication().getBaseContext();
                } else {
                    context = view.getContext();
                }
                // For example, placeHolder "images/loading.png" is split on "/" to "loading.png",
                // then on "." to "loading", which is looked up as a mipmap. It is shown at once
                // while the real image is still being resolved.
                if (strategy != null && !TextUtils.isEmpty(strategy.placeHolder)) {
                    String[] split = strategy.placeHolder.split("\\/");
                    String drawableRes = split[split.length - 1].split("\\.")[0];
                    // Blanking "ic_launcher" leaves a name with no matching resource, so the
                    // lookup fails and no placeholder is drawn.
                    if ("ic_launcher".equals(drawableRes)) {
                        drawableRes = "";
                    }
                    final int drawableId = getMipmapResId(context, drawableRes);
                    if (drawableId > 0) {
                        Glide
                            .with(context).load(drawableId)
                            .into(view);
                    }
                }

                if (TextUtils.isEmpty(url)) {
                    // The view is cleared only when no placeholder was requested, so a placeholder
                    // loaded above stays visible.
                    if (strategy == null || TextUtils.isEmpty(strategy.placeHolder)) {
                        view.setImageBitmap(null);
                    }
                    return;
                }

                RequestBuilder<Drawable> requestBuilder;

                if (url.startsWith("file")) {

                    if (url.contains("storage")) {
                        String fileUrl = url.replace("file://assets", "");
                        Glide.with(WXEnvironment.getApplication()).load(fileUrl).into(view);
                        return;
                    } else {
                        String[] split = url.split("\\/");
                        String drawableRes = split[split.length - 1].split("\\.")[0];
                        if ("ic_launcher".equals(drawableRes)) {
                            drawableRes = "";
                        }

                        final int mipmapResId = getMipmapResId(context, drawableRes);
                        if (mipmapResId <= 0) {
                            return;
                        }

                        // A ".9" name marks a nine-patch. It is set directly with setImageResource
                        // rather than through Glide.
                        if (url.contains(".9")) {
                            view.setImageResource(mipmapResId);
                            return;
                        }

                        // Caching on disk is turned off for packaged resources.
                        requestBuilder = Glide
                            .with(context).applyDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).load(mipmapResId);
                    }

                } else if (url.startsWith("nat://static/image")) {
                    String natUrl = "file://" + url.substring("nat://static/image".length());

                    requestBuilder = Glide.with(WXEnvironment.getApplication()).load(natUrl);
                } else {
                    Glide
                        .with(WXEnvironment.getApplication()).load(url).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (strategy != null && strategy.getImageListener() != null) {
                                    strategy.getImageListener().onImageFinish(url, view, true, null);
                                }
                                // Returning false lets Glide go on and deliver the drawable to the
                                // target. The listener only adds the notification.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (strategy != null && strategy.getImageListener() != null) {
                                    strategy.getImageListener().onImageFinish(url, view, false, null);
                                }
                                // Returning false here likewise leaves Glide's own failure
                                // handling in place after the listener is told.
                                return false;
                            }

                        })
                        //寻找placeHorder
                        .into(new DrawableImageViewTarget(view) {
                            @Override
                            public void onLoadStarted(Drawable drawable) {
                                super.onLoadStarted(drawable);
                                if (strategy != null && !TextUtils.isEmpty(strategy.placeHolder)) {
                                    String[] split = strategy.placeHolder.split("\\/");
                                    String drawableRes = split[split.length - 1].split("\\.")[0];
                                    if ("ic_launcher".equals(drawableRes)) {
                                        drawableRes = "";
                                    }
                                    final int drawableId = getMipmapResId(context, drawableRes);
                                    if (drawableId > 0) {
                                        view.setImageResource(drawableId);
                                    }
                                }
                            }
                        });
                    return;
                }
                // Only the mipmap and "nat" branches reach this point. The other branches have
                // already returned.
                requestBuilder.into(view);

            }
        }, 0L);
    }


}
