/*
 * Drives the page modules and components that page scripts use, and checks what a user would see:
 * toasts, started activities, the loading dialog's state and the drawables in image views. The
 * modules are the scan-code event and the xcToast loading dialog, and the components are image and
 * input. Each module call goes through AppRun's call helper on a page that PageRun's launch has
 * started. Timing is checked by moving the main looper's clock to exact uptime values with at and
 * later, so each deadline is tested one millisecond before it and exactly at it.
 */
package com.dratalia.ebike.pages;

import static com.dratalia.ebike.AppRun.*;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PageModulesTest extends PageRun {
    @After
    public void clearGlide() {
        Glide.tearDown();
    }

    @Test
    public void scanCodeWithTheCameraAnswersTheScannedTextWithoutItOnlyAToast() {
        WXMainPageActivity launch = launch();
        Callback scanned = new Callback();
        // The first scan is refused the camera: only the camera request toast appears, and no scan
        // screen is started.
        call(launch, "event", "scanCode", scanned);
        answerPermissions(false);
        assertEquals(launch.getString(R.string.permission_camera_request), ShadowToast.getTextOfLatestToast());
        assertNull(next(launch));

        // Two runs, one with a plain code and one with a URL, so the decoded text comes back
        // unchanged whatever its form.
        for (String code : new String[]{"BIKE-0042", "https://ebike.example.com/bind?imei=861234"}) {
            call(launch, "event", "scanCode", scanned);
            // An empty answers list means this is the first granted scan, so the system permission
            // prompt is answered; on the second pass the permission is already held.
            if (scanned.answers.isEmpty()) {
                answerPermissions(true);
            } else { // allowed already: Dexter's screen asks nothing
                // The Dexter activity is built and set up from the started intent so it can report
                // the held permission and let the scan go on.
                Robolectric.buildActivity(DexterActivity.class, app().getNextStartedActivity()).setup();
                idle();
            }
            Intent scan = next(launch);
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
            camera.onDecoded(code);
            // The decoded text reaches the opener as an activity result, and the module answers
            // the callback with it.
            returnResult(launch, camera);
            assertEquals(code, scanned.last());
        }
        // Exactly two answers and one toast overall: the refusal produced the only toast and no
        // answer.
        assertEquals(2, scanned.answers.size());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void xcToastShowsAFixedLoadingDialogAndHidesItOnTime() {
        WXMainPageActivity launch = launch();
        Callback hidden = new Callback();
        // Uptime is taken before the call, so the deadlines below are counted from the call
        // itself.
        long called = SystemClock.uptimeMillis();
        call(launch, "xcToast", "showLoading", "Unlocking", hidden);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unlocking", shadowOf(dialog).getMessage().toString());
        // The dialog is fixed: the user cannot cancel it.
        assertFalse(shadowOf(dialog).isCancelable());
        // showLoading hides itself 18000 ms after the call: at +17999 it still shows and has not
        // answered; at +18000 it hides and answers the callback with an empty string.
        at(called + 17999);
        assertTrue(dialog.isShowing() && hidden.answers.isEmpty());
        at(called + 18000);
        assertFalse(dialog.isShowing());
        assertEquals("", hidden.last());

        called = SystemClock.uptimeMillis();
        // showToast reuses the same dialog object, and its second argument is in seconds: 3 hides
        // it at called + 3000 ms.
        call(launch, "xcToast", "showToast", "Saved", 3);
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        at(called + 2999);
        assertTrue(dialog.isShowing());
        at(called + 3000);
        assertFalse(dialog.isShowing());

        // The callback of this second showLoading is thrown away; what matters below is that the
        // first callback gets no further answer.
        call(launch, "xcToast", "showLoading", "Locking", new Callback());
        int answers = hidden.answers.size();
        called = SystemClock.uptimeMillis();
        // hideLoading shows its message in the same dialog and hides it after the given seconds,
        // here 1 so 1000 ms.
        call(launch, "xcToast", "hideLoading", "Locked", 1);
        assertEquals("Locked", shadowOf(dialog).getMessage().toString());
        at(called + 999);
        assertTrue(dialog.isShowing());
        at(called + 1000);
        assertFalse(dialog.isShowing());
        // Running a full 18000 ms on must leave the first callback's answer count unchanged.
        later(18000);
        assertEquals(answers, hidden.answers.size());
    }

    /**
     * Builds an image component straight from the factory with a 40 by 40 style and returns its
     * host view. The ref becomes the component's ref, so a listener added for that ref and "load"
     * hears its load event.
     */
    private static ImageView image(WXSDKInstance page, String ref, String src) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("placeholder", "img_placeholder.png");
        attrs.put("src", src);
        Map<String, Object> styles = new HashMap<>();
        styles.put("width", 40);
        styles.put("height", 40);
        return (ImageView) WXComponentFactory.newInstance(page, new WXDomObject(ref, "image", attrs, styles), null).getHostView();
    }

    /** A loaded picture of the given shape, not a resource. */
    private static boolean shows(ImageView view, int width, int height) {
        // A drawable made from a resource has a resource id other than -1, so the placeholder
        // never passes this test.
        if (!(view.getDrawable() instanceof BitmapDrawable) || shadowOf(view.getDrawable()).getCreatedFromResId() != -1) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Compares shape by cross-multiplying, which avoids division and lets a scaled bitmap
        // pass. For the 20×10 photo with shows(view, 2, 1): 20 × 1 == 10 × 2.
        return bitmap.getWidth() * height == bitmap.getHeight() * width;
    }

    @Test
    public void imageShowsItsPlaceholderThenLoadsItsSourceIntoTheSameView() throws Exception {
        serve();
        // A 20×10 photo is served over HTTP from tmp, and a 10×20 picture sits under a folder laid
        // out like a phone's external storage, loaded through a file URL.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "photo.png"));
        File phone = tmp.newFolder("storage", "emulated", "0");
        ImageIO.write(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB), "png", new File(phone, "bike.png"));
        WXSDKInstance page = instance(launch());
        Callback loaded = new Callback();
        page.addEventListener("photo", "load", loaded);

        ImageView photo = image(page, "photo", server.baseUrl() + "/photo.png");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, at most 20, until a drawable is set, so the first
        // drawable can be checked before the load completes.
        for (int i = 0; i < 20 && photo.getDrawable() == null && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertEquals(R.mipmap.img_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertTrue(loaded.answers.isEmpty());
        // The load event answers exactly {success: true}, and only after the placeholder was
        // shown.
        assertEquals(singletonMap("success", true), loaded.await());
        assertTrue(shows(photo, 2, 1));

        ImageView bike = image(page, "bike", "file://" + new File(phone, "bike.png").getPath());
        // No load listener is added for "bike", so the test polls until the portrait-shaped
        // picture is shown.
        waitFor(() -> shows(bike, 1, 2));
    }

    @Test
    public void inputOfTypeNumberIsASingleLineNumberFieldAndResetEmptiesIt() {
        // Calls AppRun.launch directly, so unlike PageRun's launch no permission prompt is
        // answered.
        WXSDKInstance page = instance(AppRun.launch());
        for (String type : new String[]{"number", "text"}) {
            WXCInput input = (WXCInput) WXComponentFactory.newInstance(page,
                    new WXDomObject("in", "input", Collections.<String, Object>singletonMap("type", type), null), null);
            assertTrue(input.getHostView().isSingleLine());
            // The input type must equal TYPE_CLASS_NUMBER exactly for "number" and differ for
            // "text"; both types are single-line.
            assertEquals(type.equals("number"), input.getHostView().getInputType() == InputType.TYPE_CLASS_NUMBER);
            input.getHostView().setText("4711");
            // Setting reset to "true" empties whatever text the field holds.
            input.updateAttrs(Collections.<String, Object>singletonMap("reset", "true"));
            assertEquals("", input.getHostView().getText().toString());
        }
    }
}
