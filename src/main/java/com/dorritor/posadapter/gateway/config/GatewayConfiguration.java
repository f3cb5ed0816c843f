/*
 * Builds the gateway's beans from gateway.* properties. Two REST clients, each with its own
 * timeouts, feed the route service's health checks. The route service is filled before it is
 * returned, and the dispatch filter and the route locator share it. Both of those take the route
 * service as a parameter, so Spring creates it, and with it loads Redis, before either exists. A
 * nested component then re-runs the root health check on a fixed delay.
 */
package com.dorritor.posadapter.gateway.config;

import com.dorritor.posadapter.gateway.component.RestBootstrap;
import com.dorritor.posadapter.gateway.component.RouteLocatorServiceRedisImpl;
import com.dorritor.posadapter.gateway.filter.DispatchPreFilter;
import com.dorritor.posadapter.gateway.filter.FilterProperties;
import com.dorritor.posadapter.gateway.intf.RouteLocatorService;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;
import com.product.util.SpringContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Joins the gateway: the REST clients of the health checks, the Redis route service loaded from
 * the configuration database at start, the dispatch filter and the route locator; the plugins are
 * components.
 */
@Configuration
@EnableScheduling
public class GatewayConfiguration {

    /**
     * The two beans below have the same type; routeLocatorService receives them through parameters
     * named like these two methods, which is how Spring tells them apart, so renaming either side
     * changes which client it gets.
     */
    @Bean
    public RestBootstrap rootRestBootstrap(@Value("${gateway.root.connect-timeout}") int connectTimeout,
            @Value("${gateway.root.read-timeout}") int readTimeout) {
        return new RestBootstrap(connectTimeout, readTimeout);
    }

    @Bean
    public RestBootstrap localRestBootstrap(@Value("${gateway.local.connect-timeout}") int connectTimeout,
            @Value("${gateway.local.read-timeout}") int readTimeout) {
        return new RestBootstrap(connectTimeout, readTimeout);
    }

    /**
     * Sets the shop and the training mode, copies the configuration tables into Redis and sets the
     * network state, before Zuul first reads its routes.
     */
    @Bean
    public RouteLocatorService routeLocatorService(JdbcTemplate jdbcTemplate, RedisConnectionFactory connectionFactory,
            RestBootstrap rootRestBootstrap, @Value("${gateway.root.health-check-url}") String rootHealthCheckUrl,
            RestBootstrap localRestBootstrap, @Value("${gateway.local.health-check-url}") String localHealthCheckUrl,
            @Value("${gateway.shop.code}") String shopCode, @Value("${gateway.shop.large-shop}") String isLargeShop,
            @Value("${gateway.shop.pos-market-url}") String posMarketURL, @Value("${gateway.train-mode}") String trainMode) {
        RouteLocatorServiceRedisImpl service = new RouteLocatorServiceRedisImpl(jdbcTemplate, jdbcTemplate, connectionFactory,
                rootRestBootstrap, rootHealthCheckUrl, localRestBootstrap, localHealthCheckUrl);
        service.setShopInfo(shopCode, isLargeShop, posMarketURL);
        service.setTrainMode(trainMode);
        service.onConfigDbReader();
        // The network state is set here so the gateway has one from start, because the scheduled
        // probe first runs only one interval later.
        service.onCheckIsOnline();
        return service;
    }

    @Bean
    public DispatchPreFilter dispatchPreFilter(RouteLocatorService routeLocatorService, FilterProperties filterProperties) {
        return new DispatchPreFilter(routeLocatorService, filterProperties);
    }

    @Bean
    public CustomRouteLocator customRouteLocator(ServerProperties server, ZuulProperties zuulProperties, RouteLocatorService routeLocatorService) {
        // The servlet context path is handed to SimpleRouteLocator as the prefix that its route
        // matching works below.
        return new CustomRouteLocator(server.getServlet().getContextPath(), zuulProperties, routeLocatorService);
    }

    @Bean
    public SpringContext springContext() {
        return new SpringContext();
    }

    /** Probes the network at a fixed delay, so that the stored state follows it. */
    @Component
    public static class HealthCheckTask {
        @Autowired
        private RouteLocatorService routeLocatorService;

        /**
         * The initial delay equals the interval, so the first probe waits one full interval. A
         * fixed delay counts from the end of the previous run, so probes never overlap. The test
         * base sets the interval to 86400000 ms (24 h), which keeps probes from running during a
         * test and changing the state it set.
         */
        @Scheduled(fixedDelayString = "${gateway.health-check-interval}", initialDelayString = "${gateway.health-check-interval}")
        public void onRootHealthcheck() {
            routeLocatorService.onRootHealthcheck();
        }
    }
}
