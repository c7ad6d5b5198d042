/*
 * Turns report text into a single-line ASCII string that can go in a request body.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class HttpUtil {

    /**
     * 上报数据编码：gzip 压缩后 Base64，不换行
     */
    public static String encodeData(String data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data.getBytes("UTF-8"));
        // close must come before toByteArray: it finishes the deflate stream and writes the gzip
        // trailer, and without that the bytes would be cut short.
        gzip.close();
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
