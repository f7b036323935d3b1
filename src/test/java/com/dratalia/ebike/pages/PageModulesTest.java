package com.dratalia.ebike.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dratalia.ebike.AppRun;
import com.dratalia.ebike.R;
import com.dratalia.ebike.weex.Component.WXCInput;
import com.dratalia.ebike.weex.Utils.WXMainPageActivity;
import com.google.zxing.client.android.CaptureActivity;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.WXComponentFactory;
import com.taobao.weex.ui.view.WXEditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import localserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class PageModulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After
    public void tearDown() {
        if (server != null) {
            Pages.stop(server);
        }
        Glide.tearDown();
        AppRun.reset();
    }

    @Test
    public void scanCodeWithTheCameraAnswersTheScannedTextWithoutItOnlyAToast() {
        WXMainPageActivity launch = Pages.launch();
        AppRun.Callback scanned = new AppRun.Callback();
        AppRun.call(launch, "event", "scanCode", scanned);
        AppRun.answerPermissions(false);
        assertEquals(launch.getString(R.string.permission_camera_request), ShadowToast.getTextOfLatestToast());
        assertNull(Pages.next(launch));

        for (String code : new String[]{"BIKE-0042", "https://ebike.example.com/bind?imei=861234"}) {
            AppRun.call(launch, "event", "scanCode", scanned);
            if (scanned.answers.isEmpty()) {
                AppRun.answerPermissions(true);
            } else { // allowed already: Dexter's screen asks nothing
                Robolectric.buildActivity(DexterActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
                AppRun.idle();
            }
            Intent scan = Pages.next(launch);
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
            camera.onDecoded(code);
            Pages.returnResult(launch, camera);
            assertEquals(code, scanned.last());
        }
        assertEquals(2, scanned.answers.size());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void xcToastShowsAFixedLoadingDialogAndHidesItOnTime() {
        WXMainPageActivity launch = Pages.launch();
        AppRun.Callback hidden = new AppRun.Callback();
        long called = SystemClock.uptimeMillis();
        AppRun.call(launch, "xcToast", "showLoading", "Unlocking", hidden);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unlocking", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        Pages.at(called + 17999);
        assertTrue(dialog.isShowing());
        assertTrue(hidden.answers.isEmpty());
        Pages.at(called + 18000);
        assertFalse(dialog.isShowing());
        assertEquals("", hidden.last());

        called = SystemClock.uptimeMillis();
        AppRun.call(launch, "xcToast", "showToast", "Saved", 3);
        assertTrue(dialog.isShowing());
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        Pages.at(called + 2999);
        assertTrue(dialog.isShowing());
        Pages.at(called + 3000);
        assertFalse(dialog.isShowing());

        AppRun.call(launch, "xcToast", "showLoading", "Locking", new AppRun.Callback());
        int answers = hidden.answers.size();
        called = SystemClock.uptimeMillis();
        AppRun.call(launch, "xcToast", "hideLoading", "Locked", 1);
        assertEquals("Locked", shadowOf(dialog).getMessage().toString());
        Pages.at(called + 999);
        assertTrue(dialog.isShowing());
        Pages.at(called + 1000);
        assertFalse(dialog.isShowing());
        Pages.later(18000);
        assertEquals(answers, hidden.answers.size());
    }

    private static ImageView image(WXSDKInstance page, String ref, String src) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("placeholder", "img_placeholder.png");
        attrs.put("src", src);
        Map<String, Object> styles = new HashMap<>();
        styles.put("width", 40);
        styles.put("height", 40);
        return (ImageView) WXComponentFactory.newInstance(page, new WXDomObject(ref, "image", attrs, styles), null).getHostView();
    }

    private static boolean shows(ImageView view, int width, int height) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getWidth() * height == bitmap.getHeight() * width && shadowOf(drawable).getCreatedFromResId() == -1;
    }

    @Test
    public void imageShowsItsPlaceholderThenLoadsItsSourceIntoTheSameView() throws Exception {
        server = Pages.serve(tmp.getRoot());
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "photo.png"));
        File phone = tmp.newFolder("storage", "emulated", "0");
        ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", new File(phone, "bike.png"));
        WXSDKInstance page = AppRun.instance(Pages.launch());
        AppRun.Callback loaded = new AppRun.Callback();
        page.addEventListener("photo", "load", loaded);

        ImageView photo = image(page, "photo", server.baseUrl() + "/photo.png");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20 && photo.getDrawable() == null && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertEquals(R.mipmap.img_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertTrue(loaded.answers.isEmpty());
        assertEquals(Collections.singletonMap("success", true), loaded.await());
        assertTrue(shows(photo, 2, 1));

        ImageView bike = image(page, "bike", "file://" + new File(phone, "bike.png").getPath());
        AppRun.waitFor(() -> shows(bike, 1, 2));
    }

    @Test
    public void inputOfTypeNumberIsASingleLineNumberFieldAndResetEmptiesIt() {
        WXSDKInstance page = AppRun.instance(AppRun.launch());
        for (String type : new String[]{"number", "text"}) {
            WXCInput input = (WXCInput) WXComponentFactory.newInstance(page,
                    new WXDomObject("in-" + type, "input", Collections.<String, Object>singletonMap("type", type), null), null);
            WXEditText field = input.getHostView();
            assertTrue(field.isSingleLine());
            assertEquals(type.equals("number"), field.getInputType() == InputType.TYPE_CLASS_NUMBER);
            field.setText("4711");
            input.updateAttrs(Collections.<String, Object>singletonMap("reset", "true"));
            assertEquals("", field.getText().toString());
        }
    }
}
