package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;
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

/**
 * The Jedis route service over RedisClient's sentinel pool, in database 9, and the two mains of
 * the redis package.
 */
public class RouteLocatorServiceJedisImplTest extends GatewayTestBase {

    @Test
    public void loadsTheTablesAndReadsThemBack() {
        RouteLocatorServiceJedisImpl service = new RouteLocatorServiceJedisImpl(jdbc, null, null, null, null);
        method("pos.sale.query", classify(), 3, 1, "marketUrl");

        service.onConfigDbReader();

        List<CustomRouteLocator.ZuulRouteVO> routes = service.onConfigRouteReader();
        assertEquals(1, routes.size());
        assertEquals("/posepos/** " + remote.url(), routes.get(0).getPath() + " " + routes.get(0).getUrl());
        RouteMethodBean bean = service.onConfigMethodReader("pos.sale.query");
        assertEquals("3 1 marketUrl " + market.url(), bean.getFirstPriority() + " " + bean.getEntryPoint() + " " + bean.getOrderCustomer() + " " + bean.getMarketURL());
        assertNull(service.onConfigMethodReader("pos.none"));
        assertEquals("the Redis service reads what the Jedis one wrote", bean.getLocalURL(), routeService.onConfigMethodReader("pos.sale.query").getLocalURL());
    }

    @Test
    public void keepsEntryPointFlagsAndTheOnlineState() {
        RouteLocatorServiceJedisImpl service = new RouteLocatorServiceJedisImpl(jdbc, null, null, null, null);

        service.onEntryPointWriter("F1", "M");
        assertEquals("M", service.onEntryPointReader("F1"));
        service.onEntryPointClean("F1");
        assertNull(service.onEntryPointReader("F1"));

        assertEquals(1, service.currentNetType());
        service.onPosHalfOffline();
        assertEquals(2, service.currentNetType());
        assertEquals(2, routeService.currentNetType());
        assertTrue(service.isPosOnline());
    }

    private interface Main {
        void run(String[] args) throws Exception;
    }

    private static String printed(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run(new String[0]);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void configUtilPrintsTheSentinelMasterName() throws Exception {
        String out = printed(ConfigUtil::main);
        assertTrue(out, out.contains("posmaster" + System.lineSeparator()));
    }

    @Test
    public void redisClientGetsAConnectionThroughTheSentinel() throws Exception {
        String out = printed(RedisClient::main);
        assertTrue(out, out.contains("... jedis is redis.clients.jedis.Jedis@"));
        assertEquals("PONG", RedisClient.getJedisResource().ping());
    }
}
