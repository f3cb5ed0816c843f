/*
 * Gives each integration test a clean state. Before each test it starts three fresh backends,
 * empties both tables, flushes Redis and puts the route service online with large-shop N.
 * Subclasses add rows with classify() and method(), call load(), then send requests through
 * call(), returncode() or answeredBy().
 */
package com.dorritor.posadapter.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.posadapter.gateway.intf.RouteLocatorService;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.zuul.RoutesRefreshedEvent;
import org.springframework.cloud.netflix.zuul.filters.RouteLocator;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The application on a random port over the emptied test database and Redis database 9, with three
 * backends (local, cloud, front machine) that name themselves in their answers' data.by.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mariadb://localhost:3306/posadapter_test",
        "gateway.health-check-interval=86400000" })
public abstract class GatewayTestBase {
    // No server is expected on this URL, so every call to it fails and the gateway has to fall
    // through or report a failure.
    protected static final String DOWN_URL = "http://localhost:1/";

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected RouteLocatorService routeService;
    @Autowired
    protected RedisConnectionFactory redis;
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private RouteLocator routeLocator;

    protected Backend local;
    protected Backend remote;
    protected Backend market;

    // Backends start first because classify() writes their URLs. Emptying the tables and flushing
    // Redis keeps one test's routes and flow records out of the next; flushDb clears only the
    // connected Redis database.
    @Before
    public void startBackends() throws IOException {
        local = new Backend().replying("0", "{\"by\":\"local\"}");
        remote = new Backend().replying("0", "{\"by\":\"remote\"}");
        market = new Backend().replying("0", "{\"by\":\"market\"}");
        jdbc.update("DELETE FROM routelocator");
        jdbc.update("DELETE FROM classifylocator");
        RedisConnection conn = redis.getConnection();
        conn.flushDb();
        conn.close();
        // Training mode 1 is why a local 0 is reported as 1 in OfflineDispatchTest. Subclasses
        // switch to offline or half offline in their own @Before, which JUnit runs after this one.
        routeService.setShopInfo("S001", "N", DOWN_URL);
        routeService.setTrainMode("1");
        routeService.onPosOnline();
    }

    @After
    public void stopBackends() {
        local.close();
        remote.close();
        market.close();
    }

    // Returns the generated classifyID by looking the row up by code, so codes must be distinct
    // within a test; queryForObject throws when two rows match.
    protected int classify(String code, String path, String localURL, String remoteURL, String marketURL, String marketTag) {
        jdbc.update("INSERT INTO classifylocator (code, path, localURL, remoteURL, marketURL, marketTag) VALUES (?, ?, ?, ?, ?, ?)",
                code, path, localURL, remoteURL, marketURL, marketTag);
        return jdbc.queryForObject("SELECT classifyID FROM classifylocator WHERE code = ?", Integer.class, code);
    }

    protected int classify() {
        return classify("posepos", "/posepos/**", local.url(), remote.url(), market.url(), "0");
    }

    protected void method(String methodName, int classifyID, int firstPriority, int entryPoint, String orderCustomer) {
        // Every method gets a 1000 ms connect timeout and a 3000 ms read timeout.
        jdbc.update("INSERT INTO routelocator (methodName, classifyID, firstPriority, entryPoint, connectTimeout, readTimeout, orderCustomer)"
                + " VALUES (?, ?, ?, ?, 1000, 3000, ?)", methodName, classifyID, firstPriority, entryPoint, orderCustomer);
    }

    /** Copies the tables into Redis and has Zuul read its routes again. */
    protected void load() {
        routeService.onConfigDbReader();
        // Without this event Zuul keeps serving the routes it read before.
        publisher.publishEvent(new RoutesRefreshedEvent(routeLocator));
    }

    protected JSONObject call(String query, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        // The /posepos prefix matches the classify() route path; the body goes out as JSON.
        String reply = rest.postForObject("/posepos/rest?" + query, new HttpEntity<>(body, headers), String.class);
        return JSON.parseObject(reply);
    }

    protected String returncode(String query) {
        return call(query, "{}").getString("returncode");
    }

    /** The reply's returncode and the backend that answered. */
    protected String answeredBy(String query) {
        JSONObject reply = call(query, "{}");
        // For example, a success from the remote backend gives "0 remote".
        return reply.getString("returncode") + " " + reply.getJSONObject("data").getString("by");
    }
}
