/*
 * Marks an outgoing RTSP response with the WG67-Version value recorder.02 unless that value is
 * already there.
 */
package com.dorlatro.protocol.ed137;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;

public class ED137RtspUtility {

    /**
     * Changes the given response in place and returns that same object. Only the first
     * WG67-Version value is read, and any substring match counts. Otherwise add appends another
     * value, so an existing different value stays alongside recorder.02.
     */
    public static FullHttpResponse addED137Part4CHeaders(FullHttpResponse httpResponse) {
        
        // Add WG67-Version response header if missing.
        
        HttpHeaders httpHeaders = httpResponse.headers();
        
        String wg67Version = httpHeaders.get(ED137RtspHeaderNames.WG67_VERSION);
        if (wg67Version != null && wg67Version.indexOf("recorder.02") >= 0) {
            // already set
        } else {
            httpResponse.headers().add(ED137RtspHeaderNames.WG67_VERSION, "recorder.02");
        }
        
        return httpResponse;
    }
}
