/*
 * Shared constants: Locator holds key strings, and Priority holds integer mode codes, each with a
 * short inline label.
 */
package com.dorritor.posadapter.gateway.constant;

public interface RouteCode {
    public interface Locator {
        String STAMP_METHOD_KEY = "posmethod:log:update";
        /**
         * The %1$s placeholder takes one argument through String.format, so method name X gives
         * posmethod:log:X; the route and entry-point formats work the same way.
         */
        String HASH_METHOD_KEY_FORMAT = "posmethod:log:%1$s";
        String STAMP_ROUTE_KEY = "posroute:log:update";
        String HASH_ROUTE_KEY_FORMAT = "posroute:log:%1$s";
        String STAMP_ENTRYPOINT_KEY = "posentry:log:update";
        String HASH_ENTRYPOINT_FORMAT = "posentry:log:%1$s";
        String HASH_ONLINE_KEY = "posonline:log:update";
        String HASH_LAST_FLOWNO_KEY = "lastflowno:log:update";
        String HASH_POSSV_KEY = "posroute:log:posserver";
    }

    public interface Priority {
        /**
         * The codes run from 1 to 10 with no gaps; they are boxed Integer, so a null value matches
         * none of them.
         */
        Integer FIRST_LOCAL = 1;//仅本地优先
        Integer FIRST_REMOTE = 2;//仅远程优先
        Integer LOCAL_AND_REMOTE = 3;//本地远程均使用
        Integer ONLY_LOCAL = 4;//仅本地
        Integer ONLY_REMOTE = 5;//仅远程
        Integer ONLY_MARKET = 6;//仅集市
        Integer LOCAL_AND_MARKET = 7;//本地与市场同时提交
        Integer FIRST_MARKET = 8;//集市优先
        Integer ORDER_CUSTOMER = 9;//带客订单
        Integer MARKET_TO_LOCAL = 10;//集市零售款缓存餐饮用
    }
}
