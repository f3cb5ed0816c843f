package com.dorritor.posadapter.gateway.config;

import com.dorritor.posadapter.gateway.component.RestBootstrap;
import com.dorritor.posadapter.gateway.component.RouteLocatorServiceRedisImpl;
import com.dorritor.posadapter.gateway.filter.DispatchPreFilter;
import com.dorritor.posadapter.gateway.filter.FilterProperties;
import com.dorritor.posadapter.gateway.intf.RouteLocatorService;
import com.dorritor.posadapter.gateway.plugin.RouteFilterInsertCash;
import com.dorritor.posadapter.gateway.plugin.RouteFilterReprint;
import com.dorritor.posadapter.gateway.plugin.RouteFilterReturnPlugin;
import com.dorritor.posadapter.gateway.plugin.RouteFilterSalePlugin;
import com.dorritor.posadapter.gateway.plugin.RouteFilterTailPaymentPlugin;
import com.dorritor.posadapter.gateway.plugin.RouteFilterTemporaryPay;
import com.dorritor.posadapter.gateway.plugin.RoutePluginService;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;
import com.product.util.SpringContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Joins the gateway: the REST clients of the health checks, the Redis route service loaded from
 * the configuration database at start, the dispatch filter, the route locator and the plugins.
 */
@Configuration
@EnableScheduling
public class GatewayConfiguration {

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
        service.onCheckIsOnline();
        return service;
    }

    @Bean
    public HealthCheckTask healthCheckTask(RouteLocatorService routeLocatorService) {
        return new HealthCheckTask(routeLocatorService);
    }

    @Bean
    public DispatchPreFilter dispatchPreFilter(RouteLocatorService routeLocatorService, FilterProperties filterProperties) {
        return new DispatchPreFilter(routeLocatorService, filterProperties);
    }

    @Bean
    public CustomRouteLocator customRouteLocator(ServerProperties server, ZuulProperties zuulProperties, RouteLocatorService routeLocatorService) {
        return new CustomRouteLocator(server.getServlet().getContextPath(), zuulProperties, routeLocatorService);
    }

    @Bean
    public SpringContext springContext() {
        return new SpringContext();
    }

    @Bean
    public RoutePluginService routeFilterInsertCash() {
        return new RouteFilterInsertCash();
    }

    @Bean
    public RoutePluginService routeFilterReprint() {
        return new RouteFilterReprint();
    }

    @Bean
    public RoutePluginService routeFilterReturnPlugin() {
        return new RouteFilterReturnPlugin();
    }

    @Bean
    public RoutePluginService routeFilterSalePlugin() {
        return new RouteFilterSalePlugin();
    }

    @Bean
    public RoutePluginService routeFilterTailPaymentPlugin() {
        return new RouteFilterTailPaymentPlugin();
    }

    @Bean
    public RoutePluginService routeFilterTemporaryPay() {
        return new RouteFilterTemporaryPay();
    }

    /**
     * Probes the network at a fixed delay, so that the stored state follows it.
     */
    public static class HealthCheckTask {
        private RouteLocatorService routeLocatorService;

        HealthCheckTask(RouteLocatorService routeLocatorService) {
            this.routeLocatorService = routeLocatorService;
        }

        @Scheduled(fixedDelayString = "${gateway.health-check-interval}", initialDelayString = "${gateway.health-check-interval}")
        public void onRootHealthcheck() {
            routeLocatorService.onRootHealthcheck();
        }
    }
}
