/*
 * Byte and string helpers for BLE data: reorders a 15-character address string into
 * colon-separated pairs, finds the 0xFF record in a length-type-value byte sequence and returns it
 * as hex, concatenates arrays, and smooths a stream of readings with a one-dimensional Kalman
 * filter.
 */
package com.cyvivan.sdk.utils;

import android.text.TextUtils;

public class BytesUtil {
    public static String formatMacAddress(String mac){
        if (TextUtils.isEmpty(mac) || mac.length() != 15){
            return "";
        }

        StringBuilder sb=new StringBuilder("");

        // Input that is not exactly 15 characters yields an empty string; otherwise pairs are
        // taken from the end backwards, stopping before the first three characters, so
        // "xyz112233445566" becomes "66:55:44:33:22:11" with no colon after the last pair.
        for (int i=mac.length();i>0;i-=2){
            if (i > 5) {
                sb.append(mac.subSequence(i - 2, i));
                sb.append(":");
            }else if (i > 3){
                sb.append(mac.subSequence(i - 2, i));
            }else {
                break;
            }
        }

        return sb.toString();
    }

    private static String toHexString(byte[] data) {
        String recvData = "";
        for (int i = 0; i < data.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so -128 gives "ffffff80" and only
            // the last two digits are kept, while 10 gives "a" and is padded to "0a"; output is
            // lowercase with no separators.
            String temp = Integer.toHexString(data[i]);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            if (temp.length() > 2) {
                temp = temp.substring(temp.length() - 2);
            }
            recvData = recvData + temp;
        }
        return recvData;
    }

    /**
     * Scans records of the form length, type, value (length counts type and value)
     * and returns the value of the first record of type 0xFF as hex, or null.
     */
    public static String findTlvValue(byte[] array, String wantTlv) {
        if (array == null) {
            return null;
        }
        int start = 0;
        try {
            while (start < array.length) {
                // 取长度
                int length = array[start++] & 0xFF;
                // A zero length byte ends the scan with null; any read or copy past the end of the
                // array throws and is caught, also returning null. For {02,01,06,03,FF,12,34} the
                // first record is skipped and "1234" is returned.
                if (length == 0) {
                    return null;
                }
                length--;
                // 取类型
                int realTag = array[start++] & 0xFF;

                if (realTag == 0xFF) {
                    // 取值
                    return toHexString(copyRange(array, start, length));
                }
                start += length;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    private static byte[] copyRange(byte[] original, int from, int length) {
        byte[] range = new byte[length];
        System.arraycopy(original, from, range, 0, length);
        return range;
    }

    public static byte[] concat(byte[]... arrays) {
        int length = 0;
        // 计算合并后字节数组的总长度
        for (byte[] array : arrays) {
            // A null element throws here; elements are joined in argument order.
            length += array.length;
        }
        // 合并后的字节数组
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, pos, array.length);
            pos += array.length;
        }
        return result;
    }

    public static class KalmanFilter {
        private double kalmanGain;   // 卡尔曼增益                     计算过程参数
        private double currentCovariance;   // 当前把估算协方差       计算过程参数
        private double q;           //预测过程值方差，需要设定，值越小，认为预测越准确
        private double r,a,h,lastEstimate;

        public KalmanFilter(double covariance,double q,double r,double lastEstimate) {
            this.a = 1;
            this.h = 1;
            this.currentCovariance = covariance;
            this.q = q;
            this.r = r;
            this.lastEstimate = lastEstimate;
        }

        public double getErrorCovariance() {
            return currentCovariance;
        }

        /**
         * Scalar filter with state transition and observation factors fixed at 1. With covariance
         * 1, q 0.1, r 1 and last estimate 0, update(10) predicts covariance 1.1, computes gain
         * about 0.524, returns about 5.24 and leaves covariance about 0.524.
         */
        public double update(double measurement) {
            //状态转移
            double predictedEstimate = a * lastEstimate;
            currentCovariance = a * a * currentCovariance + q;

            //卡尔曼增益 ->决定更新程度
            kalmanGain = currentCovariance * h / (currentCovariance * h * h + r);
            lastEstimate = predictedEstimate + kalmanGain * (measurement - predictedEstimate);
            currentCovariance = (1.0 - kalmanGain * h) * currentCovariance;

            return lastEstimate;
        }
    }
}
