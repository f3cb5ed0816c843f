/*
 * Checks the bodies and content types that RestBootstrap sends to a local backend.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;

import com.dorritor.posadapter.gateway.component.RestBootstrap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class RestBootstrapTest {
    private final Backend backend;
    /**
     * Connect and read timeouts of 1000 ms each.
     */
    private final RestBootstrap client = new RestBootstrap(1000, 1000);

    /**
     * JUnit builds a new instance per test, so each test gets its own backend, which stop()
     * closes.
     */
    public RestBootstrapTest() throws Exception {
        backend = new Backend().replying("0", "{}");
    }

    @After
    public void stop() {
        backend.close();
    }

    @Test
    public void postJsonSendsANullBodyAsAnEmptyObjectAndPostFormSendsFormFields() {
        // A null body goes out as {}, and the reply text comes back as received.
        assertEquals("{\"returncode\":\"0\",\"data\":{}}", client.postJson(backend.url() + "a", null));
        client.postJson(backend.url() + "b", Collections.singletonMap("sheetNo", "S1"));

        assertEquals("POST /a {}", backend.requests.get(0));
        assertEquals("POST /b {\"sheetNo\":\"S1\"}", backend.requests.get(1));
        assertEquals("application/json;charset=UTF-8", backend.contentTypes.get(0));

        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1");
        form.put("b", "x y");

        client.postForm(backend.url() + "form", form);

        // Form fields keep map order and are URL-encoded, so the space in "x y" becomes +.
        assertEquals("POST /form a=1&b=x+y", backend.requests.get(2));
        assertEquals("application/x-www-form-urlencoded;charset=UTF-8", backend.contentTypes.get(2));
    }
}
