/*
 * Callback pair ApiClient invokes on the main thread with the read body or the failure.
 */
package com.velbedex.panialex.mentorias.helpers;

import okhttp3.Response;

public interface ApiClientResponse {
    void onSuccess(Response response, String rawJsonResponse);
    void onFailed(Exception exception);
}
