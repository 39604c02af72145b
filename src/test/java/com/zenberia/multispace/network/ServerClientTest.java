/*
 * Builds an anonymous NetworkModule and checks ServerClient with it. The base request object must
 * carry a "t" key. A synchronous post must return false, yet the module's post data was still
 * asked for, and onResult must receive false with a null response.
 */
package com.zenberia.multispace.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    @Test
    public void moduleRequestIsBuiltAndFailsOnBlankUrl() {
        List<Object> results = new ArrayList<>();
        // A one-element array lets the anonymous class count calls, since captured locals must be
        // effectively final.
        int[] asked = new int[1];
        NetworkModule module = new NetworkModule() {
            public String getModuleName() { return "getGuojiAppRecommend"; }
            public JSONObject getPostData() { asked[0]++; return new JSONObject(); }
            // Records the flag and response in order, so index 0 is success and index 1 is the
            // response.
            public boolean onResult(boolean success, JSONObject response) {
                results.add(success);
                results.add(response);
                return true;
            }
        };
        assertTrue(ServerClient.buildBaseObject().has("t"));
        assertFalse(ServerClient.getInstance().postModulesSync(Collections.singletonList(module)));
        // The post data was requested even though the post failed, so the request body is built
        // before the failure.
        assertTrue(asked[0] > 0);
        assertEquals(false, results.get(0));
        assertNull(results.get(1));
    }
}
