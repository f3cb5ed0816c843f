/*
 * Follows flows of a method with entryPoint 1. The first call of a flowNo records where it was
 * answered as R, M or L, later calls of that flow go where the record says, and flowEnd=1 clears
 * the record.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PromotionFlowTest extends GatewayTestBase {

    @Test
    public void laterCallsOfAFlowGoWhereTheFirstWasAnswered() {
        method("pos.promotion", classify(), 2, 1, null);
        load();

        assertEquals("0 remote", answeredBy("method=pos.promotion&flowNo=F1"));
        assertEquals("R", routeService.onEntryPointReader("F1"));
        routeService.onPosHalfOffline();
        // After the switch to half offline, F1 still goes to remote. The new flow F2 is answered
        // by remote yet recorded as M, so its next call goes to the market.
        assertEquals("0 remote", answeredBy("method=pos.promotion&flowNo=F1"));
        assertEquals("0 remote", answeredBy("method=pos.promotion&flowNo=F2"));
        assertEquals("M", routeService.onEntryPointReader("F2"));
        assertEquals("0 market", answeredBy("method=pos.promotion&flowNo=F2"));
        routeService.onPosOffline();
        // Offline, a new flow goes to local and is recorded as L.
        assertEquals("0 local", answeredBy("method=pos.promotion&flowNo=F3"));
        assertEquals("L", routeService.onEntryPointReader("F3"));
    }

    @Test
    public void fallingThroughRecordsWhereTheFlowWasAnswered() {
        method("pos.promotion", classify("p2", "/posepos/**", local.url(), DOWN_URL, market.url(), "0"), 2, 1, null);
        load();

        // Remote is unreachable, so the market answers and is recorded; the flowEnd=1 call still
        // goes there and removes the record.
        assertEquals("0 market", answeredBy("method=pos.promotion&flowNo=F1"));
        assertEquals("M", routeService.onEntryPointReader("F1"));
        assertEquals("0 market", answeredBy("method=pos.promotion&flowNo=F1&flowEnd=1"));
        assertNull(routeService.onEntryPointReader("F1"));
        assertTrue(local.requests.isEmpty());
    }

    @Test
    public void localFirstRecordsTheUrlThatAnsweredAfterTheLocalOneFailed() {
        method("pos.promotion", classify("p1", "/posepos/**", DOWN_URL, remote.url(), market.url(), "0"), 1, 1, null);
        method("pos.promotion.nomarket", classify("p2", "/posepos/**", DOWN_URL, remote.url(), "", "0"), 1, 1, null);
        load();

        // Local is unreachable, so the market answers and M is recorded; with a blank market URL,
        // remote answers and R is recorded.
        assertEquals("0 market", answeredBy("method=pos.promotion&flowNo=F1"));
        assertEquals("M", routeService.onEntryPointReader("F1"));
        assertEquals("0 remote", answeredBy("method=pos.promotion.nomarket&flowNo=F2"));
        assertEquals("R", routeService.onEntryPointReader("F2"));
    }

    @Test
    public void flowNoIsRequiredUnlessNoFlowNoIs1() {
        method("pos.promotion", classify(), 2, 1, null);
        load();

        // Without a flowNo the reply is 10000; noFlowNo=1 lets the call through and records
        // nothing, even when a flowNo is given.
        assertEquals("10000", returncode("method=pos.promotion"));
        assertEquals("0 remote", answeredBy("method=pos.promotion&noFlowNo=1&flowNo=F1"));
        assertNull(routeService.onEntryPointReader("F1"));
        assertEquals("0 remote", answeredBy("method=pos.promotion&noFlowNo=1"));
    }
}
