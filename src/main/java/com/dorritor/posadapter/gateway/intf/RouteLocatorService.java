/*
 * Interface only, with no state of its own; the methods below set and read online state, net type,
 * train mode and shop details.
 */
package com.dorritor.posadapter.gateway.intf;

import com.dorritor.posadapter.gateway.entity.RouteMethodBean;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;

import java.util.List;

/**
 * Contract for online-state switching, config and route readers, entry-point records kept by flow
 * number, and health checks.
 */
public interface RouteLocatorService {
    boolean isPosOnline();
    int currentNetType();
    /**
     * The overload taking netType passes a network type in; the other overload does not.
     */
    void onPosOnline(int netType);
    void onPosOnline();
    void onPosOffline();
    void onPosHalfOffline();
    /**
     * Takes a remote URL and a market URL, unlike onConfigDbReader, which takes nothing.
     */
    void onUpdateConfigDbReader(String updateRemoteURL,String updateMarketURL);
    void onConfigDbReader();
    RouteMethodBean onConfigMethodReader(String method);
    List<CustomRouteLocator.ZuulRouteVO> onConfigRouteReader();
    void onEntryPointClean(String flowNo);
    String onEntryPointReader(String flowNo);
    void onEntryPointWriter(String flowNo, String flowFlag);
    /**
     * The health-check methods return int status codes, and implementations decide what the codes
     * mean.
     */
    int onRootHealthcheck();
    int onLocalHealthcheck();
    int onCheckIsOnline();
    int onCheckCenterNet();
    String getHealthCheckUrl(int netType);
    void setSynStatusFinish();
    /**
     * The large-shop flag passed here as a String is the value that getIsLargeShop reads back.
     */
    void setShopInfo(String shopCode,String isLargeShop,String posMarketURL);
    void changeRoute(String trainPriority);
    String getTrainMode();
    void setTrainMode(String trainMode);
    String getIsLargeShop();
}
