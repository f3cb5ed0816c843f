package com.dorritor.posadapter.gateway.intf;

import com.dorritor.posadapter.gateway.entity.RouteMethodBean;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;

import java.util.List;

/**
 * Contract for online-state switching, config and route readers, entry-point records kept by day
 * and flow number, and health checks.
 */
public interface RouteLocatorService {
    boolean isPosOnline();
    int currentNetType();
    void onPosOnline(int type);
    void onPosOnline();
    void onPosOffline();
    void onPosHalfOffline();
    void onUpdateConfigDbReader(String token,String areano);
    void onConfigDbReader();
    RouteMethodBean onConfigMethodReader(String method);
    List<CustomRouteLocator.ZuulRouteVO> onConfigRouteReader();
    void onEntryPointClean(String day);
    String onEntryPointReader(String day);
    void onEntryPointWriter(String flowno, String value);
    /**
     * Each check reports an int code rather than a boolean, and implementations define what the
     * codes mean.
     */
    int onRootHealthcheck();
    int onLocalHealthcheck();
    int onCheckIsOnline();
    int onCheckCenterNet();
    String getHealthCheckUrl(int type);
    void setSynStatusFinish();
    void setShopInfo(String shopId,String areaNo,String shopNo);
    void changeRoute(String mcNo);
    String getTrainMode();
    void setTrainMode(String trainMode);
    String getIsLargeShop();
}
