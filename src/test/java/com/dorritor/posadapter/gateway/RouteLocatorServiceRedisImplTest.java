/*
 * Checks how the Redis-backed route service copies the route tables into Redis and how it probes
 * the cloud and the store's front machine. The tables are filled through the base class helpers
 * `classify` and `method`, then `onConfigDbReader` loads them, and reads come back either through
 * the service or raw through `hGet` and `tableMarketURL`. The `posserver` helper rebuilds a
 * one-row configuration for a large shop, so each health-check test can point the cloud and the
 * front machine at a live backend or at `DOWN_URL` and compare the probe result with the stored
 * net type.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorritor.posadapter.gateway.component.RouteLocatorServiceImpl;
import com.dorritor.posadapter.gateway.entity.RouteMethodBean;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;

import java.util.List;

import org.junit.Test;
import org.springframework.data.redis.connection.RedisConnection;

public class RouteLocatorServiceRedisImplTest extends GatewayTestBase {

    private String hGet(String key, String field) {
        // Each call opens its own connection and closes it before returning, so the helper holds
        // no connection between assertions.
        RedisConnection conn = redis.getConnection();
        byte[] value = conn.hGet(key.getBytes(), field.getBytes());
        conn.close();
        return value == null ? null : new String(value);
    }

    private String tableMarketURL(String code) {
        return jdbc.queryForObject("SELECT marketURL FROM classifylocator WHERE code = ?", String.class, code);
    }

    @Test
    public void configLoadCopiesTheTablesIntoRedis() {
        int id = classify();
        method("pos.sale.query", id, 2, 1, "remoteUrl,localUrl");
        jdbc.update("INSERT INTO routelocator (methodName, classifyID) VALUES ('pos.defaults', ?)", id);

        routeService.onConfigDbReader();

        List<CustomRouteLocator.ZuulRouteVO> routes = routeService.onConfigRouteReader();
        assertEquals(1, routes.size());
        assertEquals("posepos /posepos/** " + remote.url(), routes.get(0).getId() + " " + routes.get(0).getPath() + " " + routes.get(0).getUrl());
        RouteMethodBean bean = routeService.onConfigMethodReader("pos.sale.query");
        assertEquals("pos.sale.query 2 1 1000 3000 remoteUrl,localUrl", bean.getMethodName() + " " + bean.getFirstPriority() + " "
                + bean.getEntryPoint() + " " + bean.getConnectTimeout() + " " + bean.getReadTimeout() + " " + bean.getOrderCustomer());
        assertEquals(local.url() + " " + remote.url() + " " + market.url(), bean.getLocalURL() + " " + bean.getRemoteURL() + " " + bean.getMarketURL());
        RouteMethodBean defaults = routeService.onConfigMethodReader("pos.defaults");
        // The trailing space followed by an empty order string means `getOrderCustomer` returns
        // "", not null; null would print as "null".
        assertEquals("1 0 0 ", defaults.getFirstPriority() + " " + defaults.getEntryPoint() + " " + defaults.getConnectTimeout() + " " + defaults.getOrderCustomer());
        assertNull(routeService.onConfigMethodReader("pos.none"));

        jdbc.update("DELETE FROM routelocator WHERE methodName = 'pos.defaults'");
        jdbc.update("UPDATE classifylocator SET code = 'posnew'");
        // The reload replaces what Redis holds: the deleted method disappears and the route id
        // follows the renamed code.
        routeService.onConfigDbReader();
        assertNull(routeService.onConfigMethodReader("pos.defaults"));
        routes = routeService.onConfigRouteReader();
        assertEquals("1 posnew", routes.size() + " " + routes.get(0).getId());
    }

    @Test
    public void largeShopGivesMarketTaggedRoutesThePosMarketUrl() {
        routeService.setShopInfo("S001", "Y", "http://localhost:9/");
        int id = classify("posepos", "/posepos/**", local.url(), remote.url(), "", "1");
        classify("posomp", "/posomp/omp-event-webin/**", local.url(), remote.url(), "", "1");
        classify("posplain", "/posplain/**", local.url(), remote.url(), market.url(), "0");
        method("pos.sale.query", id, 6, 0, null);

        routeService.onConfigDbReader();

        // For posepos the rebuilt URL is the shop's URL plus "efuture-epos". It is written both to
        // the table and to the Redis hash.
        assertEquals("http://localhost:9/efuture-epos", tableMarketURL("posepos"));
        assertEquals("http://localhost:9/efuture-epos", hGet("posroute:log:posepos", "marketURL"));
        assertEquals("http://localhost:9/efuture-epos", routeService.onConfigMethodReader("pos.sale.query").getMarketURL());
        assertEquals("http://localhost:9/omp-event-webin", tableMarketURL("posomp"));
        // The untagged row keeps its market URL in the table, while its Redis hash holds an empty
        // market URL, as the next assertion shows.
        assertEquals("untagged", market.url(), tableMarketURL("posplain"));
        assertEquals("", hGet("posroute:log:posplain", "marketURL"));
    }

    @Test
    public void updateConfigSetsTheUrlsOfEveryRowAndReloads() {
        int id = classify();
        classify("posserver", "/posserver/**", local.url(), remote.url(), market.url(), "0");
        method("pos.sale.query", id, 1, 0, null);

        // Both classify rows get the new remote and market URLs, and the loaded beans are
        // refreshed in the same call.
        routeService.onUpdateConfigDbReader("http://localhost:7/", "http://localhost:8/");

        assertEquals(2, (int) jdbc.queryForObject(
                "SELECT COUNT(*) FROM classifylocator WHERE remoteURL = 'http://localhost:7/' AND marketURL = 'http://localhost:8/'", Integer.class));
        RouteMethodBean bean = routeService.onConfigMethodReader("pos.sale.query");
        assertEquals("http://localhost:7/ http://localhost:8/", bean.getRemoteURL() + " " + bean.getMarketURL());
    }

    @Test
    public void trainModeAndChangeRoute() {
        RedisConnection conn = redis.getConnection();
        // Deleting the key first makes `getTrainMode` return null, whatever an earlier test left
        // behind.
        conn.del("train:mode".getBytes());
        conn.close();
        assertNull(routeService.getTrainMode());
        routeService.setTrainMode("0");
        assertEquals("0", routeService.getTrainMode());

        int id = classify();
        method("pos.sale.query", id, 2, 0, null);
        method("pos.train.query", id, 2, 0, null);
        // Only rows with `posModeFlag` 0 take the priority passed to `changeRoute`. So
        // pos.train.query becomes 4 while pos.sale.query keeps 2.
        jdbc.update("UPDATE routelocator SET posModeFlag = 0 WHERE methodName = 'pos.train.query'");
        routeService.changeRoute("4");

        assertEquals(2, (int) routeService.onConfigMethodReader("pos.sale.query").getFirstPriority());
        assertEquals(4, (int) routeService.onConfigMethodReader("pos.train.query").getFirstPriority());
    }

    /** A large shop's posserver row, marketURL posMarketURL + "efuture-epos". */
    private void posserver(String rootURL, String posMarketURL) {
        // Clearing the table first leaves the posserver row as the only classify row after each
        // call.
        jdbc.update("DELETE FROM classifylocator");
        routeService.setShopInfo("S001", "Y", posMarketURL);
        classify("posserver", "/posserver/**", local.url(), rootURL, "", "1");
        routeService.onConfigDbReader();
    }

    @Test
    public void checkIsOnlineProbesTheFrontMachineThenTheCloud() {
        // The cloud root is passed without its trailing slash.
        String root = remote.url().substring(0, remote.url().length() - 1);
        posserver(root, market.url());
        // The front machine is probed first: when it answers, the result is 2 and the logged
        // request is the `/efuture-epos` GET.
        assertEquals(2, routeService.onCheckIsOnline());
        assertEquals("GET /efuture-epos ", market.requests.get(0));
        posserver(root, DOWN_URL);
        // With the front machine down, the cloud answers `/portal/` and the result drops to 1.
        // With both down it is 0, and the stored net type is 0 as well.
        assertEquals(1, routeService.onCheckIsOnline());
        assertEquals("GET /portal/ ", remote.requests.get(0));
        posserver(DOWN_URL, DOWN_URL);
        assertEquals(0, routeService.onCheckIsOnline());
        assertEquals(0, routeService.currentNetType());
    }

    @Test
    public void rootHealthcheckDoesNotProbeWhileOffline() {
        posserver(remote.url(), market.url());
        routeService.onPosOffline();
        // While the POS is offline the root check returns 0 without sending anything to the front
        // machine.
        assertEquals(0, routeService.onRootHealthcheck());
        assertTrue(market.requests.isEmpty());
        routeService.onPosOnline();
        assertEquals(2, routeService.onRootHealthcheck());
        assertEquals(2, routeService.currentNetType());
    }

    @Test
    public void localHealthcheckProbesOnlyTheFrontMachine() {
        posserver(DOWN_URL, market.url());
        // The front machine answers, so the check returns 2, yet the stored net type reads 1
        // afterwards.
        assertEquals(2, routeService.onLocalHealthcheck());
        assertEquals(1, routeService.currentNetType());
        routeService.setShopInfo("S001", "N", market.url());
        routeService.onConfigDbReader();
        // After switching to a small shop ("N") and reloading, the local check returns 0 and
        // leaves the net type at 1. Only with both ends down does it fall to 0.
        assertEquals(0, routeService.onLocalHealthcheck());
        assertEquals(1, routeService.currentNetType());
        posserver(DOWN_URL, DOWN_URL);
        assertEquals(0, routeService.onLocalHealthcheck());
        assertEquals(0, routeService.currentNetType());
    }

    @Test
    public void centerNetAndNetTypeProbeTheCloudFirst() {
        RouteLocatorServiceImpl service = (RouteLocatorServiceImpl) routeService;
        posserver(remote.url(), market.url());
        // The cloud is asked first, so a live cloud gives 1 from `onCheckCenterNet`. `getNetType`
        // also gives 1 even after going offline, and the front machine gets no request.
        assertEquals(1, service.onCheckCenterNet());
        service.onPosOffline();
        assertEquals(1, service.getNetType());
        assertEquals(1, service.currentNetType());
        assertTrue(market.requests.isEmpty());
        posserver(DOWN_URL, market.url());
        // With the cloud down and the front machine up, the center check gives 0 and the net type
        // falls through to 2.
        assertEquals(0, service.onCheckCenterNet());
        assertEquals(2, service.getNetType());
        assertEquals(2, service.currentNetType());
        jdbc.update("DELETE FROM classifylocator");
        routeService.setShopInfo("S001", "N", market.url());
        // A small shop with an untagged row and a dead cloud has no front-machine route to fall
        // back on, so the net type is 0.
        classify("posserver", "/posserver/**", local.url(), DOWN_URL, "", "0");
        routeService.onConfigDbReader();
        assertEquals(0, service.getNetType());
        assertEquals(0, service.currentNetType());
    }
}
