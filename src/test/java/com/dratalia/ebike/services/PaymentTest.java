package com.dratalia.ebike.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dratalia.ebike.AppRun;
import com.unionpay.uppay.PayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Alipay and UnionPay: the billing stand-ins answer unpaid, and the page hears so. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Test
    public void aliPayUnpaidAnswersSucFalse() {
        Activity page = AppRun.launch();
        AppRun.Callback first = new AppRun.Callback();
        AppRun.Callback second = new AppRun.Callback();

        AppRun.call(page, "aliPay", "callPay", "app_id=2021000&biz_content={\"out_trade_no\":\"A1\"}&sign=abc", first);
        AppRun.call(page, "aliPay", "callPay", "app_id=2021000&biz_content={\"out_trade_no\":\"A2\"}&sign=def", second);

        assertEquals(Collections.singletonMap("suc", false), first.await());
        assertEquals(Collections.singletonMap("suc", false), second.await());
    }

    @Test
    public void unionPayUnpaidOrWithoutDataAnswersSucFalse() {
        Activity page = AppRun.launch();
        AppRun.Callback cb = new AppRun.Callback();

        AppRun.call(page, "unionPay", "callPay", "201906101612345678901", cb);
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("201906101612345678901", pay.getStringExtra("orderInfo"));
        PayActivity unionPay = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertEquals("cancel", shadowOf(unionPay).getResultIntent().getStringExtra("pay_result"));
        shadowOf(page).receiveResult(pay, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
        AppRun.idle();
        assertEquals(Collections.singletonList(Collections.singletonMap("suc", false)), cb.answers);

        AppRun.Callback noData = new AppRun.Callback();
        AppRun.call(page, "unionPay", "callPay", "201906101612345678902", noData);
        pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(page).receiveResult(pay, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        assertEquals(Collections.singletonList(Collections.singletonMap("suc", false)), noData.answers);
    }
}
