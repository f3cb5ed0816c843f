/*
 * Sends requests through the gateway for methods of each firstPriority and checks which backend
 * answered and how often each was called. Each test fills the tables, then load() copies them to
 * Redis and refreshes Zuul before the first call.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class DispatchTest extends GatewayTestBase {

    @Test
    public void configuredMethodAnswersWithTheBackendsReply() {
        method("pos.sale.query", classify(), 1, 0, null);
        load();

        JSONObject reply = call("method=pos.sale.query", "{\"flowNo\":\"F1\"}");

        assertEquals("0", reply.getString("returncode"));
        assertEquals("local", reply.getJSONObject("data").getString("by"));
        // The backend sees /rest with the query, so the /posepos prefix is gone before forwarding.
        assertEquals("POST /rest?method=pos.sale.query {\"flowNo\":\"F1\"}", local.requests.get(0));
        // A method with no routelocator row gets returncode 10000.
        assertEquals("10000", returncode("method=pos.unknown"));
    }

    @Test
    public void firstPrioritiesFallThroughToTheNextUrlWhenOneFails() {
        // Each route has one unreachable URL: local with priority 1, remote with 2, market with 8,
        // and another URL answers each. pos.first.none has local and remote unreachable and a
        // blank market URL, so nothing answers and the reply is 10000.
        method("pos.first.local", classify("p1", "/posepos/**", DOWN_URL, remote.url(), DOWN_URL, "0"), 1, 0, null);
        method("pos.first.remote", classify("p2", "/posepos/**", local.url(), DOWN_URL, market.url(), "0"), 2, 0, null);
        method("pos.first.market", classify("p8", "/posepos/**", local.url(), remote.url(), DOWN_URL, "0"), 8, 0, null);
        method("pos.first.none", classify("p0", "/posepos/**", DOWN_URL, DOWN_URL, "", "0"), 1, 0, null);
        load();

        assertEquals("0 remote", answeredBy("method=pos.first.local"));
        assertEquals("0 market", answeredBy("method=pos.first.remote"));
        assertEquals("0 remote", answeredBy("method=pos.first.market"));
        assertTrue(local.requests.isEmpty());
        assertEquals("10000", returncode("method=pos.first.none"));
    }

    @Test
    public void localAndRemoteMergeTheTwoAnswers() {
        method("pos.both", classify(), 3, 0, null);
        method("pos.both.down", classify("p3", "/posepos/**", local.url(), DOWN_URL, "", "0"), 3, 0, null);
        load();

        // Priority 3 calls local, then remote. With remote unreachable the reply is 1 with local's
        // data, and a remote code 5 also gives 1. A remote 101 comes back as 201 with remote's
        // data. A local 9 becomes 2 without calling remote, which is why remote counts 3 requests.
        assertEquals("1 local", answeredBy("method=pos.both.down"));
        assertEquals("0 local", answeredBy("method=pos.both"));
        remote.replying("5", "{\"by\":\"remote\"}");
        assertEquals("1 local", answeredBy("method=pos.both"));
        remote.replying("101", "{\"by\":\"remote\"}");
        assertEquals("201 remote", answeredBy("method=pos.both"));
        local.replying("9", "{\"by\":\"local\"}");
        assertEquals("2 local", answeredBy("method=pos.both"));
        assertEquals(3, remote.requests.size());
    }

    @Test
    public void localAndMarketCallsTheMarketSecondAndMarketToLocalFirst() {
        int id = classify();
        method("pos.market.both", id, 7, 0, null);
        method("pos.market.local", id, 10, 0, null);
        load();

        // Priority 7 calls local and then the market and answers with local's data. Priority 10 is
        // answered by the market with no local call, giving market 2, local 1, remote 0.
        assertEquals("0 local", answeredBy("method=pos.market.both"));
        assertEquals("0 market", answeredBy("method=pos.market.local"));
        assertEquals(2, market.requests.size());
        assertEquals(1, local.requests.size());
        assertTrue(remote.requests.isEmpty());
    }

    @Test
    public void onlyPrioritiesCallOneUrl() {
        int id = classify();
        method("pos.only.local", id, 4, 0, null);
        method("pos.only.remote", id, 5, 0, null);
        method("pos.only.market", id, 6, 0, null);
        method("pos.only.nomarket", classify("nomarket", "/posepos/**", local.url(), remote.url(), "", "0"), 6, 0, null);
        load();

        assertEquals("0 local", answeredBy("method=pos.only.local"));
        assertEquals("0 remote", answeredBy("method=pos.only.remote"));
        assertEquals("0 market", answeredBy("method=pos.only.market"));
        assertEquals("blank marketURL falls back to remoteURL", "0 remote", answeredBy("method=pos.only.nomarket"));
        // Remote counts 2 because the route with a blank market URL was sent there too.
        assertEquals(1, local.requests.size());
        assertEquals(2, remote.requests.size());
        assertEquals(1, market.requests.size());
    }

    @Test
    public void orderCustomerCallsInItsOrderAndNeedsAnOrder() {
        int id = classify();
        method("pos.order.customer", id, 9, 0, "marketUrl,localUrl");
        method("pos.order.none", id, 9, 0, null);
        load();

        // Priority 9 follows the orderCustomer list. The market answers first, so local is never
        // called; with no orderCustomer the reply is 50000.
        assertEquals("0 market", answeredBy("method=pos.order.customer"));
        assertEquals("50000", returncode("method=pos.order.none"));
        assertTrue(local.requests.isEmpty());
    }

    @Test
    public void pluginRewritesTheBodyOfTheSecondCall() {
        method("pos.sale.save", classify(), 3, 0, null);
        load();
        local.replying("0", "{\"sheetNo\":\"S1\"}");

        call("method=pos.sale.save", "{\"data\":{\"orders\":{\"id\":2}}}");

        assertEquals("POST /rest?method=pos.sale.save {\"data\":{\"orders\":{\"id\":2}}}", local.requests.get(0));
        String secondBody = remote.requests.get(0).substring("POST /rest?method=pos.sale.save ".length());
        // The remote call carries local's sheetNo merged into data.orders; the bodies are compared
        // after parsing, so key order does not matter.
        assertEquals(JSON.parseObject("{\"data\":{\"orders\":{\"id\":2,\"sheetNo\":\"S1\"}}}"), JSON.parseObject(secondBody));
    }

    @Test
    public void requestWithoutMethodIsForwardedToTheRemoteUrl() {
        classify();
        load();

        // A GET without a method query goes to remoteURL with /posepos stripped.
        String reply = rest.getForObject("/posepos/portal/x?a=1", String.class);

        assertEquals("GET /portal/x?a=1 ", remote.requests.get(0));
        assertTrue(reply.contains("remote"));
    }
}
