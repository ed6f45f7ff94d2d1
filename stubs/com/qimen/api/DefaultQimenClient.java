// Stand-in for the Taobao Qimen SDK's client (com.qimen.api.DefaultQimenClient): this program is not
// connected to Qimen, so every request is answered with an ApiException saying so.
package com.qimen.api;

import com.taobao.api.ApiException;

public class DefaultQimenClient {
    private final String serverUrl;

    /**
     * appKey and appSecret are ignored here; the real client signs each request with them.
     */
    public DefaultQimenClient(String serverUrl, String appKey, String appSecret) {
        this.serverUrl = serverUrl;
    }

    public <T> T execute(QimenRequest<T> request) throws ApiException {
        throw new ApiException(String.format("奇门接口未接入（%s %s）", serverUrl == null ? "" : serverUrl,
                request.getApiMethodName()));
    }
}
