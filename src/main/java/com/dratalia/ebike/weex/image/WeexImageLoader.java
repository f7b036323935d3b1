package com.dratalia.ebike.weex.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.c_2;
import com.bumptech.glide.e.a.c;
import com.bumptech.glide.e.a.h;
import com.bumptech.glide.e.d;
import com.bumptech.glide.e.e;
import com.bumptech.glide.i;
import com.bumptech.glide.load.b.p;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.g;
import com.taobao.weex.j;

public class WeexImageLoader implements IWXImgLoaderAdapter {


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

        j.d().a(new Runnable() {
            @Override
            public void run() {

                if (view == null || view.getLayoutParams() == null) {
                    return;
                }

                int targetWidth = view.getLayoutParams().width;
                int targetHeight = view.getLayoutParams().height;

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

                if (g.e().getBaseContext() != null) {
                    context = g.e().getBaseContext();
                } else {
                    context = view.getContext();
                }
                if (strategy != null && !TextUtils.isEmpty(strategy.placeHolder)) {
                    String[] split = strategy.placeHolder.split("\\/");
                    String drawableRes = split[split.length - 1].split("\\.")[0];
                    if ("ic_launcher".equals(drawableRes)) {
                        drawableRes = "";
                    }
                    final int drawableId = getMipmapResId(context, drawableRes);
                    if (drawableId > 0) {
                        c_2
                            .b(context).a(drawableId)
                            .a(view);
                    }
                }

                if (TextUtils.isEmpty(url)) {
                    if (strategy == null || TextUtils.isEmpty(strategy.placeHolder)) {
                        view.setImageBitmap(null);
                    }
                    return;
                }

                i<Drawable> requestBuilder;

                if (url.startsWith("file")) {

                    if (url.contains("storage")) {
                        String fileUrl = url.replace("file://assets", "");
                        c_2.b(g.e()).a(fileUrl).a(view);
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

                        if (url.contains(".9")) {
                            view.setImageResource(mipmapResId);
                            return;
                        }

                        requestBuilder = c_2
                            .b(context).b(new e().b(com.bumptech.glide.load.b.i.b)).a(mipmapResId);
                    }

                } else if (url.startsWith("nat://static/image")) {
                    String natUrl = "file://" + url.substring("nat://static/image".length());

                    requestBuilder = c_2.b(g.e()).a(natUrl);
                } else {
                    c_2
                        .b(g.e()).a(url).a(new d<Drawable>() {
                            @Override
                            public boolean a(Drawable resource, Object model, h<Drawable> target, com.bumptech.glide.load.a_2 dataSource, boolean isFirstResource) {

                                if (strategy != null && strategy.getImageListener() != null) {
                                    strategy.getImageListener().onImageFinish(url, view, true, null);
                                }
                                return false;
                            }

                            @Override
                            public boolean a(p exception, Object model, h<Drawable> target, boolean isFirstResource) {
                                if (strategy != null && strategy.getImageListener() != null) {
                                    strategy.getImageListener().onImageFinish(url, view, false, null);
                                }
                                return false;
                            }

                        })
                        //寻找placeHorder
                        .a(new c(view) {
                            @Override
                            public void b(Drawable drawable) {
                                super.b(drawable);
                                if (strategy != null && !TextUtils.isEmpty(strategy.placeHolder)) {
                                    String[] split = strategy.placeHolder.split("\\/");
                                    String drawableRes = split[split.length - 1].split("\\.")[0];
                                    if ("ic_launcher".equals(drawableRes)) {
                                        drawableRes = "";
                                    }
                                    final int drawableId = getMipmapResId(context, drawableRes);
                                    if (drawableId > 0) {
                                        ((ImageView) view).setImageResource(drawableId);
                                    }
                                }
                            }
                        });
                    return;
                }
                requestBuilder.a(view);

            }
        }, 0L);
    }


}
