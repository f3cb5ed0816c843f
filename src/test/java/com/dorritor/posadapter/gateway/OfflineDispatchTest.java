/*
 * Sends requests with the route service offline or half offline and checks which methods are
 * refused, which backend answers each firstPriority and entryPoint, and how local-only replies are
 * translated.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class OfflineDispatchTest extends GatewayTestBase {
    private int classifyID;

    @Before
    public void offline() {
        // Runs after the base class's @Before, so the backends already exist for classify().
        routeService.onPosOffline();
        classifyID = classify();
    }

    @Test
    public void offlineRefusesFiveMethods() {
        // Offline, each of these five methods gets 60003 and remote is never called.
        String[] refused = { "efuture.omp.event.coupongain.recalc", "possv.order.synSales", "possv.order.synQuery",
                "possv.order.posCenterSynData", "possv.cart.synTradeNo" };
        for (String method : refused) {
            method(method, classifyID, 5, 0, null);
        }
        load();

        for (String method : refused) {
            assertEquals(method, "60003", returncode("method=" + method));
        }
        assertTrue(remote.requests.isEmpty());
    }

    @Test
    public void offlineTurnsFirstPrioritiesByEntryPoint() {
        method("pos.remote.first", classifyID, 2, 0, null);
        method("pos.both", classifyID, 3, 4, null);
        method("pos.market.first", classifyID, 8, 5, null);
        method("pos.local.first", classifyID, 1, 6, null);
        method("pos.market.both", classifyID, 7, 2, null);
        load();

        // Offline, priority 2 with entry 0 and priority 3 with entry 4 go to local, 8 with entry 5
        // to remote, 1 with entry 6 to the market, and 7 with entry 2 to local: three local calls
        // in all.
        assertEquals("0 local", answeredBy("method=pos.remote.first"));
        assertEquals("0 local", answeredBy("method=pos.both"));
        assertEquals("0 remote", answeredBy("method=pos.market.first"));
        assertEquals("0 market", answeredBy("method=pos.local.first"));
        assertEquals("0 local", answeredBy("method=pos.market.both"));
        assertEquals(3, local.requests.size());
    }

    @Test
    public void halfOfflineKeepsThePriorityForEntryPoint0() {
        routeService.onPosHalfOffline();
        method("pos.remote.first", classifyID, 2, 0, null);
        load();

        assertEquals("0 remote", answeredBy("method=pos.remote.first"));
    }

    @Test
    public void localOnlyEntryPoint3TranslatesTheReturnCodeByTrainMode() {
        method("pos.local.check", classifyID, 1, 3, null);
        load();

        // Local answers 0: training mode 1 reports 1 and mode 0 reports 0. A local 101 passes
        // through unchanged and a local 7 becomes 2.
        assertEquals("1", returncode("method=pos.local.check"));
        routeService.setTrainMode("0");
        assertEquals("0", returncode("method=pos.local.check"));
        local.replying("101", "{}");
        assertEquals("101", returncode("method=pos.local.check"));
        local.replying("7", "{}");
        assertEquals("2", returncode("method=pos.local.check"));
    }
}
