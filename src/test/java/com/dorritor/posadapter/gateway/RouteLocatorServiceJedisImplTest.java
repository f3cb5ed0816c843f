/*
 * Exercises the Jedis-backed route locator against the same database tables and Redis that the
 * shared `routeService` uses. One test loads `routelocator` and `classifylocator`, reads routes
 * and method beans back, then empties the tables and checks that a reload clears them. Another
 * writes entry-point flags and online state through the Jedis service and reads the state back
 * through `routeService`, so both implementations share it in Redis. The last two check that
 * `RedisClient` hands failed connections back to its pool, and that the two `main` methods print
 * the sentinel master name and a connection.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorritor.posadapter.gateway.component.RouteLocatorServiceJedisImpl;
import com.dorritor.posadapter.gateway.entity.RouteMethodBean;
import com.dorritor.posadapter.gateway.redis.ConfigUtil;
import com.dorritor.posadapter.gateway.redis.RedisClient;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class RouteLocatorServiceJedisImplTest extends GatewayTestBase {

    @Test
    public void loadsTheTablesAndReadsThemBack() {
        // Only `jdbc` is supplied; the other four constructor arguments are null in both tests
        // that build the service.
        RouteLocatorServiceJedisImpl service = new RouteLocatorServiceJedisImpl(jdbc, null, null, null, null);
        // The numbers land as first priority 3, entry point 1 and order "marketUrl", as the
        // assertion on `bean` below reads them back.
        method("pos.sale.query", classify(), 3, 1, "marketUrl");

        service.onConfigDbReader();

        List<CustomRouteLocator.ZuulRouteVO> routes = service.onConfigRouteReader();
        assertEquals(1, routes.size());
        assertEquals("/posepos/** " + remote.url(), routes.get(0).getPath() + " " + routes.get(0).getUrl());
        RouteMethodBean bean = service.onConfigMethodReader("pos.sale.query");
        assertEquals("3 1 marketUrl " + market.url(), bean.getFirstPriority() + " " + bean.getEntryPoint() + " " + bean.getOrderCustomer() + " " + bean.getMarketURL());
        // An unknown method name yields null, not an empty bean.
        assertNull(service.onConfigMethodReader("pos.none"));
        // Both services read the same stored bean, so the local URL agrees.
        assertEquals(bean.getLocalURL(), routeService.onConfigMethodReader("pos.sale.query").getLocalURL());

        jdbc.update("DELETE FROM routelocator");
        jdbc.update("DELETE FROM classifylocator");
        // The reload after emptying both tables must drop the earlier entries, not keep stale
        // ones.
        service.onConfigDbReader();
        assertTrue(service.onConfigRouteReader().isEmpty());
        assertNull(service.onConfigMethodReader("pos.sale.query"));
    }

    @Test
    public void keepsEntryPointFlagsAndTheOnlineState() {
        RouteLocatorServiceJedisImpl service = new RouteLocatorServiceJedisImpl(jdbc, null, null, null, null);

        service.onEntryPointWriter("F1", "M");
        assertEquals("M", service.onEntryPointReader("F1"));
        service.onEntryPointClean("F1");
        assertNull(service.onEntryPointReader("F1"));

        // Half offline sets net type 2 while the POS still counts as online.
        service.onPosHalfOffline();
        assertEquals(2, routeService.currentNetType());
        assertTrue(service.isPosOnline());
        service.onPosOffline();
        assertFalse(service.isPosOnline());
        // Going offline through one service is seen by the other, which shows the flag is shared.
        assertFalse(routeService.isPosOnline());
    }

    @Test(timeout = 10000)
    public void aConnectionThatFailsTheWriteProbeGoesBackToThePool() {
        try (Jedis direct = new Jedis("localhost", 6379)) {
            // A plain string under "A:Test" makes the write probe on each borrowed connection
            // fail.
            direct.set("A:Test", "not a set");
            try {
                // more calls than redis.pool.maxTotal
                for (int i = 0; i < 21; i++) {
                    RedisClient.getJedisResource().close();
                }
            } finally {
                // The key is removed even if a borrow throws, so later tests see a clean Redis.
                direct.del("A:Test");
            }
        }
    }

    @Test
    public void mainsPrintTheMasterNameAndGetAConnectionThroughTheSentinel() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush on the buffer stream means everything printed by the mains is in `buffer`
        // before the assertions.
        System.setOut(new PrintStream(buffer, true));
        try {
            ConfigUtil.main(new String[0]);
            RedisClient.main(new String[0]);
        } finally {
            // `System.out` is restored in `finally` so a failing main cannot leave output captured
            // for other tests.
            System.setOut(out);
        }
        // The master name must appear on a line of its own.
        assertTrue(buffer.toString(), buffer.toString().contains("posmaster" + System.lineSeparator()));
        assertTrue(buffer.toString(), buffer.toString().contains("... jedis is redis.clients.jedis.Jedis@"));
    }
}
