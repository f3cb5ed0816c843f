/*
 * Builds Zuul's route table. Routes from the zuul properties come first, followed by every route
 * the route service reads that is enabled and has a path; each is keyed by its path with a leading
 * slash. A refresh runs this again, so new rows reach Zuul only after the route service has
 * reloaded them and the locator has been refreshed, in that order, as the test base's load() does.
 */
package com.dorritor.posadapter.gateway.route;

import com.dorritor.posadapter.gateway.intf.RouteLocatorService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.netflix.zuul.filters.RefreshableRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.SimpleRouteLocator;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties;
import org.springframework.cloud.netflix.zuul.filters.ZuulProperties.ZuulRoute;
import org.springframework.util.StringUtils;

/**
 * Zuul route locator that adds the routes of the classifylocator table, read through the
 * RouteLocatorService, to the routes of the zuul settings. A refresh reads them again.
 */
public class CustomRouteLocator extends SimpleRouteLocator implements RefreshableRouteLocator {
    private static Logger logger = LoggerFactory.getLogger(CustomRouteLocator.class);

    private RouteLocatorService routeService;

    public CustomRouteLocator(String servletPath, ZuulProperties properties, RouteLocatorService routeService) {
        super(servletPath, properties);
        this.routeService = routeService;
    }

    /**
     * doRefresh in SimpleRouteLocator calls locateRoutes again and replaces its cached routes, so
     * each refresh reads the route service anew.
     */
    @Override
    public void refresh() {
        doRefresh();
    }

    @Override
    protected Map<String, ZuulRoute> locateRoutes() {
        // The LinkedHashMap keeps the properties' routes first and in their order. A table route
        // with the same path replaces that entry's value but keeps its place, and
        // SimpleRouteLocator tries routes in this order.
        LinkedHashMap<String, ZuulRoute> routesMap = new LinkedHashMap<String, ZuulRoute>(super.locateRoutes());
        for (ZuulRouteVO vo : routeService.onConfigRouteReader()) {
            // Routes whose enabled flag is null or false, or whose path is null or blank, are left
            // out.
            if (!Boolean.TRUE.equals(vo.getEnabled()) || !StringUtils.hasText(vo.getPath())) {
                continue;
            }
            String path = vo.getPath().startsWith("/") ? vo.getPath() : "/" + vo.getPath();
            ZuulRoute route = new ZuulRoute();
            route.setId(vo.getId());
            route.setPath(path);
            route.setServiceId(vo.getServiceId());
            route.setUrl(vo.getUrl());
            // A null stripPrefix counts as true, so only an explicit false forwards the path with
            // the route's prefix still on it.
            route.setStripPrefix(!Boolean.FALSE.equals(vo.getStripPrefix()));
            route.setRetryable(vo.getRetryable());
            routesMap.put(path, route);
            logger.info("route {} {} ---> {}", vo.getId(), path, vo.getUrl());
        }
        return routesMap;
    }

    /**
     * A route as the RouteLocatorService reads it; only enabled routes reach Zuul.
     */
    public static class ZuulRouteVO {
        private String id;
        private String path;
        private String serviceId;
        private String url;
        private Boolean stripPrefix;
        private Boolean retryable;
        private String apiName;
        private Boolean enabled;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getServiceId() {
            return serviceId;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Boolean getStripPrefix() {
            return stripPrefix;
        }

        public void setStripPrefix(Boolean stripPrefix) {
            this.stripPrefix = stripPrefix;
        }

        public Boolean getRetryable() {
            return retryable;
        }

        public void setRetryable(Boolean retryable) {
            this.retryable = retryable;
        }

        public void setApiName(String apiName) {
            this.apiName = apiName;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }
}
