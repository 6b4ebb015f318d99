/*
 * Tests send an update query to the service named by `R.string.upate` and check that
 * `HttpHelper.execute` returns the body only for an accepted request. A wrong hash or a network
 * that is down gives null. The test also checks that the host name is resolved to an address and
 * cached by `DnsResolver`.
 */
package com.syrovan.ipai.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrovan.ipai.DeviceTestBase;
import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Md5Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class HttpHelperTest extends DeviceTestBase {

    /** The hash that UpdateApi sends for version 1.0.0. */
    private static final String SIGNED = Md5Util.md5("208-1.0.0-HASH_SALT_PLACEHOLDER").toUpperCase(Locale.US);

    /**
     * Builds the update query for client type 208 at version 1.0.0, carrying the given hash.
     */
    private Map<String, String> query(String hash) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ctype", "208");
        params.put("version", "1.0.0");
        params.put("hash", hash);
        return params;
    }

    @Test
    public void onlyAnOkAnswerGivesItsBody() throws Exception {
        startServer();
        String url = app.getString(R.string.upate);
        Map<String, String> signed = query(SIGNED);
        String body = HttpHelper.execute(new Request(url, signed), app);
        assertTrue(body, body.contains("<Version>v1.1.0</Version>"));
        // Executing the request empties the parameter map it was given.
        assertTrue(signed.isEmpty());
        assertEquals("127.0.0.1", DnsResolver.cache.get("localhost"));
        // a URL without a port is resolved as well
        DnsResolver.cache.clear();
        assertEquals("http://127.0.0.1/update?", DnsResolver.resolveUrl("http://localhost/update?").toString());

        // the service refuses a wrong hash with 403
        assertNull(HttpHelper.execute(new Request(url, query("0123")), app));

        networkDown();
        // A fresh map is needed because the previous one was emptied by the earlier call.
        signed = query(SIGNED);
        assertNull(HttpHelper.execute(new Request(url, signed), app));
    }
}
