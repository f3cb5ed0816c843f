package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class DispatchTest extends GatewayTestBase {

    @Test
    public void configuredMethodAnswersWithTheBackendsReply() {
        method("pos.sale.query", classify(), 1, 0, null);
        load();
        local.replying("0", "{\"sheetNo\":\"S1\"}");

        JSONObject reply = call("method=pos.sale.query", "{\"flowNo\":\"F1\"}");

        assertEquals("0", reply.getString("returncode"));
        assertEquals("S1", reply.getJSONObject("data").getString("sheetNo"));
        assertEquals("POST /rest?method=pos.sale.query {\"flowNo\":\"F1\"}", local.requests.get(0));
    }

    @Test
    public void unknownMethodAnswers10000() {
        classify();
        load();

        assertEquals("10000", call("method=pos.unknown", "{}").getString("returncode"));
    }
}
