/*
 * Wraps one lazily created, shared OkHttpClient for asynchronous GET requests. download streams a
 * response body into a file and reports the outcome through DownloadCallback, while getAsync
 * passes the caller's OkHttp callback a request that skips the cache.
 */
package com.dratalia.ebike.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloader {

    private static OkHttpClient  client = null;
    private HttpDownloader() {

    }


    public static OkHttpClient getClient(){
        if(client == null){
               synchronized (HttpDownloader.class){
                     if(client == null){
                           client = new OkHttpClient();
                     }
               }
        }
        return client;
    }

    /**
     * Returns at once; the callback runs on an OkHttp worker thread. Any existing file at destPath
     * is overwritten. An error status writes nothing, and a body that breaks off is deleted.
     */
    public static void download(String url, final String destPath, final DownloadCallback callback){
        // An invalid url string makes the builder throw IllegalArgumentException on the caller's
        // thread, before any callback.
        final Request request = new Request.Builder().url(url).build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onResult(false, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] buf = new byte[2048];
                int len;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    File file = new File(destPath);
                    // fos is set only once the file is open, so the catch deletes the file only
                    // when writing had started.
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // Success is reported after flush but before the streams are closed in
                    // finally. A close that throws then escapes onResponse after the callback has
                    // already run.
                    callback.onResult(true,null);
                }catch (IOException  e){
                    e.printStackTrace();
                    if (fos != null)
                        new File(destPath).delete();
                    callback.onResult(false,e);
                } finally {
                    if(is !=null)
                        is.close();
                    if(fos !=null)
                        fos.close();
                }
            }
        });

    }

    public static void getAsync(String url,Callback callback) {

        final Request request = new Request.Builder()
                 .url(url)
                 .cacheControl(CacheControl.FORCE_NETWORK)
                 .build();

        getClient().newCall(request).enqueue(callback);
    }


    public interface DownloadCallback {

        /**
         * e is null when success is true.
         */
        void onResult(Boolean success,IOException e);

    }
}
