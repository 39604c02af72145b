/*
 * One unit of a server request: its name keys its post data and its slice of the reply.
 */
package com.zenberia.multispace.network;

import org.json.JSONException;
import org.json.JSONObject;

public interface NetworkModule {
    String getModuleName();

    JSONObject getPostData() throws JSONException;

    boolean onResult(boolean success, JSONObject response);
}
