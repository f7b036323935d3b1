/*
 * Sends Umeng analytics events about the JS bundle file's update, download and delete steps. Each
 * enum value maps to a fixed English label, and some labels have detail text appended. The label
 * is sent through MobclickAgent.onEvent under the caller's reportKey as the event id.
 */
package com.dratalia.ebike.weex.stats;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.dratalia.ebike.Application.App;

public class JsFileEvents {
    public enum JsFileEvent{
        XC_JSFile_NeedUpdate,
        XC_JSFile_Start_DownLoad,
        XC_JSFile_Success_DownLoad,
        XC_JSFile_Fail_DownLoad,
        XC_JSFile_Success_Delete,
        XC_JSFile_Fail_Delete
    };

    public static void reportEvent(JsFileEvent event,String reportKey){
        // With null as detail, the three labels that append detail end in the text "null".
        JsFileEvents.reportEventWithDetail(event,reportKey,null);
    }

    public static void reportEventWithDetail(JsFileEvent event,String reportKey,String detailData){

        Context appContext = App.getContext();
        String realKey="";
        switch (event){
            case XC_JSFile_NeedUpdate:
                // The detail passed here is expected to be the previous version, per the label
                // text.
                realKey="find new version,pre veison is " + detailData;
                break;
            case XC_JSFile_Start_DownLoad:
                realKey="start download new File";
                break;
            case XC_JSFile_Success_DownLoad:
                realKey="success download new File";
                break;
            case XC_JSFile_Fail_DownLoad:
                realKey="fail to downLoad file " + detailData;
                break;
            case XC_JSFile_Success_Delete:
                realKey="success to delete file";

                break;
            case XC_JSFile_Fail_Delete:
                realKey="fail to delete file " + detailData;
                break;
            default:
                return;
        }
        // reportKey is the event id, and realKey is passed as the event's label value.
        MobclickAgent.onEvent(appContext,reportKey,realKey);
    }
}
