/*
 * Keeps POS routing settings in Redis. changeRoute and onConfigDbReader copy the classifylocator
 * and routelocator tables into one hash per route code and one per method name, each indexed by a
 * sorted set; onConfigRouteReader and onConfigMethodReader read them back as gateway routes and
 * method settings. Each sync gets its connection from getSyncConnection, which reads the current
 * index sets, opens MULTI and queues a delete of every indexed hash, so exec swaps the old copy
 * for the new one in one step. setShopInfo must run before a sync, because the large-shop market
 * URL is only built when isLargeShop is "Y". The remaining methods keep small keys for train mode,
 * per-flow entry flags that expire after eight hours, and the network state, and each opens and
 * closes its own connection.
 */
package com.dorritor.posadapter.gateway.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.dorritor.posadapter.gateway.constant.RouteCode;
import com.dorritor.posadapter.gateway.entity.RouteLocatorBean;
import com.dorritor.posadapter.gateway.entity.RouteMethodBean;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.util.JedisByteHashMap;

/**
 * <p>@Description : Redis实现的路由配置 </p>
 */
public class RouteLocatorServiceRedisImpl extends RouteLocatorServiceImpl {
    /**
     * Source of every connection in this class; no connection is kept between calls.
     */
    private RedisConnectionFactory connectionFactory;
    private static Logger logger = LoggerFactory.getLogger(RouteLocatorServiceRedisImpl.class);
    /**
     * Only the value "Y" turns on market routing during a sync; while it is null, as before
     * setShopInfo, every route stores an empty marketURL.
     */
    private String isLargeShop;
    private String shopCode;
    /**
     * Prefix for market routes, to which a sync appends a service name, e.g. "P/" becomes
     * "P/efuture-epos".
     */
    private String posMarketURL;

    @Override
    public String getIsLargeShop() {
        return this.isLargeShop;
    }

    @Override
    public void setShopInfo(String shopCode, String isLargeShop, String posMarketURL) {
        this.shopCode = shopCode;
        this.isLargeShop = isLargeShop;
        this.posMarketURL = posMarketURL;
    }

    public RouteLocatorServiceRedisImpl(JdbcTemplate jdbcTemplate, JdbcTemplate posJdbcTemplate, RedisConnectionFactory connectionFactory, RestBootstrap rootRestClientBootstrap, String rootHealthCheckUrl, RestBootstrap localRestClientBootstrap, String localHealthCheckUrl) {
        // The JDBC templates and REST bootstraps go to the parent; this class keeps only the Redis
        // factory.
        super(jdbcTemplate, posJdbcTemplate, rootRestClientBootstrap, rootHealthCheckUrl, localRestClientBootstrap, localHealthCheckUrl);
        this.connectionFactory = connectionFactory;
        // The host and port are printed only when the factory is a JedisConnectionFactory, since
        // only that type exposes them here.
        if (null != this.connectionFactory && this.connectionFactory instanceof JedisConnectionFactory) {
            JedisConnectionFactory factory = (JedisConnectionFactory) this.connectionFactory;
            System.out.println(String.format("----> Redis Host:%1$s Port:%2$d", factory.getHostName(), factory.getPort()));
        }
    }

    /**
     * With true, MULTI is opened, so later commands are queued and return their values only from
     * exec; onConfigMethodReader reads its result that way.
     */
    private RedisConnection getConnection(boolean enableTransactionSupport) {
        RedisConnection response = connectionFactory.getConnection();
        if (enableTransactionSupport) {
            response.multi();
        }
        return response;
    }

    /**
     * A connection in MULTI whose first queued command deletes the hashes and indexes of the last
     * copy of both tables, so that a row deleted from its table since then is not read back.
     */
    private RedisConnection getSyncConnection() {
        RedisConnection response = this.getConnection(false);
        List<byte[]> keys = new ArrayList<byte[]>();
        // Both tables are cleared the same way: the index key itself and one hash key per indexed
        // member.
        for (String prefix : new String[] {"posroute:log:", "posmethod:log:"}) {
            // The index key is always added, so DEL gets at least two keys even when both sets are
            // empty.
            keys.add((prefix + "update").getBytes());
            // The members are read before MULTI is opened, because inside MULTI zRange would be
            // queued and return no members. For example, members "a" and "b" add posroute:log:a
            // and posroute:log:b.
            for (byte[] member : response.zRange((prefix + "update").getBytes(), 0, -1)) {
                keys.add((prefix + new String(member)).getBytes());
            }
        }
        // From here on the delete and every write of the sync are queued together, and none of
        // them takes effect until exec.
        response.multi();
        response.del(keys.toArray(new byte[keys.size()][]));
        return response;
    }

    @Override
    public void changeRoute(String trainPriority) {
        long beginTimeMillis = System.currentTimeMillis();
        logger.info("----> current shop = {}, isLargeShop = {}, posMarketURL = {}", this.shopCode, this.isLargeShop, this.posMarketURL);

        String localURL = null;
        String remoteURL = null;
        String marketURL = null;
        String code = null;
        String path = null;

        String querySQL = "SELECT marketTag, code,path,localURL,remoteURL,marketURL   FROM classifylocator ";
        // BeanPropertyRowMapper fills RouteLocatorBean by matching column names to properties.
        List<RouteLocatorBean> systemList = this.getJdbcTemplate().query(querySQL, new BeanPropertyRowMapper<>(RouteLocatorBean.class));

        //开启事务支持
        RedisConnection conn = this.getSyncConnection();
        // Redis 批量
        try {
            String marketTag = null;// 标记 是否是定制的路由
            // Rows that share a code write the same hash, so the last such row's fields win.
            for (RouteLocatorBean bean : systemList) {
                // Blank or null columns become "", so the later getBytes calls always get a
                // string.
                code = StringUtils.isBlank(bean.getCode()) ? "" : bean.getCode();
                path = StringUtils.isBlank(bean.getPath()) ? "" : bean.getPath();
                localURL = StringUtils.isBlank(bean.getLocalURL()) ? "" : bean.getLocalURL();
                remoteURL = StringUtils.isBlank(bean.getRemoteURL()) ? "" : bean.getRemoteURL();
                // Reset for each row, so rows outside the market branch store an empty marketURL.
                marketURL = "";
                marketTag = StringUtils.isBlank(bean.getMarketTag()) ? "" : bean.getMarketTag();
                if ("Y".equals(this.isLargeShop) && "1".equals(marketTag)) {
                    try {
                        //大店 且为定制路由
                        marketURL = this.posMarketURL;
                        // The service name is chosen by the path: "omp-event-webin" when that text
                        // is found past the first character of path, otherwise "efuture-epos".
                        // With posMarketURL "P/", the result is "P/omp-event-webin" or
                        // "P/efuture-epos".
                        if (path.indexOf("omp-event-webin") > 0) {
                            marketURL += "omp-event-webin";
                        } else {
                            marketURL += "efuture-epos";
                        }
                        //更新该表 marketURL 字段
                        String updateSql = "update classifylocator set marketURL = ? where code = ?";
                        // This database update is outside the Redis transaction and is applied
                        // even if exec never runs. If it fails, the error is logged and the row
                        // still stores the computed marketURL.
                        this.getJdbcTemplate().update(updateSql, marketURL, code);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                String hashKey = String.format("posroute:log:%1$s", code); //REDIS 哈希
                conn.hSet(hashKey.getBytes(), "code".getBytes(), code.getBytes());
                conn.hSet(hashKey.getBytes(), "path".getBytes(), path.getBytes());
                conn.hSet(hashKey.getBytes(), "localURL".getBytes(), localURL.getBytes());
                conn.hSet(hashKey.getBytes(), "remoteURL".getBytes(), remoteURL.getBytes());
                conn.hSet(hashKey.getBytes(), "marketURL".getBytes(), marketURL.getBytes()); // market 路由

                // The sorted set holds each code once; adding it again only moves its score to
                // now. onConfigRouteReader walks this set to find the hashes. getSyncConnection has
                // removed the hashes and members of rows that are no longer in the table.
                conn.zAdd("posroute:log:update".getBytes(), System.currentTimeMillis(), code.getBytes());
            }

            String methodName = null;
            String firstPriority = null;
            String entryPoint = null;
            String connectTimeout = null;
            String readTimeout = null;
            String orderCustomer = null;

            // This query runs after the updates above, so it reads the marketURL values just
            // written. The left join keeps methods with no classify row; their URLs come back null
            // and are stored as "".
            String methodSQL = "SELECT TA.methodName,TA.firstPriority,TA.entryPoint,TA.connectTimeout,TA.readTimeout,TB.localURL,TB.remoteURL,TB.marketURL,TA.orderCustomer,TA.posModeFlag"
                    + "   FROM routelocator TA left join classifylocator TB"
                    + "     ON TA.classifyID=TB.classifyID";

            List<RouteMethodBean> methodList = this.getJdbcTemplate().query(methodSQL, new BeanPropertyRowMapper<>(RouteMethodBean.class));
            for (RouteMethodBean bean : methodList) {
                methodName = bean.getMethodName();
                // A null priority falls back to RouteCode.Priority.FIRST_LOCAL before it is turned
                // into text.
                firstPriority = Integer.toString(null == bean.getFirstPriority() ? RouteCode.Priority.FIRST_LOCAL : bean.getFirstPriority());
                // For example, with trainPriority "2", a row whose posModeFlag is 0 stores "2"
                // whatever its own firstPriority is.
                firstPriority = (1 == bean.getPosModeFlag()) ? firstPriority : trainPriority; // posModeFlag 为 1 时使用配置的优先级，否则使用传入的优先级

                // Null numeric columns are stored as "0", so onConfigMethodReader can always parse
                // them.
                entryPoint = Integer.toString(null == bean.getEntryPoint() ? 0 : bean.getEntryPoint());
                localURL = StringUtils.isBlank(bean.getLocalURL()) ? "" : bean.getLocalURL();
                remoteURL = StringUtils.isBlank(bean.getRemoteURL()) ? "" : bean.getRemoteURL();
                marketURL = StringUtils.isBlank(bean.getMarketURL()) ? "" : bean.getMarketURL();

                connectTimeout = Integer.toString(null == bean.getConnectTimeout() ? 0 : bean.getConnectTimeout());
                readTimeout = Integer.toString(null == bean.getReadTimeout() ? 0 : bean.getReadTimeout());
                orderCustomer = StringUtils.isBlank(bean.getOrderCustomer()) ? "" : bean.getOrderCustomer();

                // methodName is not defaulted like the other columns, so each row needs a non-null
                // name to build its key and member.
                String hashKey = String.format("posmethod:log:%1$s", bean.getMethodName());
                conn.hSet(hashKey.getBytes(), "methodName".getBytes(), methodName.getBytes());
                conn.hSet(hashKey.getBytes(), "firstPriority".getBytes(), firstPriority.getBytes());
                conn.hSet(hashKey.getBytes(), "entryPoint".getBytes(), entryPoint.getBytes());
                conn.hSet(hashKey.getBytes(), "connectTimeout".getBytes(), connectTimeout.getBytes());
                conn.hSet(hashKey.getBytes(), "readTimeout".getBytes(), readTimeout.getBytes());
                conn.hSet(hashKey.getBytes(), "localURL".getBytes(), localURL.getBytes());
                conn.hSet(hashKey.getBytes(), "remoteURL".getBytes(), remoteURL.getBytes());
                conn.hSet(hashKey.getBytes(), "marketURL".getBytes(), marketURL.getBytes());
                conn.hSet(hashKey.getBytes(), "orderCustomer".getBytes(), orderCustomer.getBytes());
                // Each method name is indexed once, and a repeat only moves its score to the
                // current time.
                conn.zAdd("posmethod:log:update".getBytes(), System.currentTimeMillis(), methodName.getBytes());
            }
            // Runs the delete from getSyncConnection and every queued write as one transaction.
            conn.exec();
        } finally {
            // Runs whether or not exec was reached; the elapsed time is printed after the
            // connection is released.
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.onConfigDbReader()() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
    }

    @Override
    public String getTrainMode() {
        // Reads a plain string key; no MULTI, so the value comes back right away.
        RedisConnection conn = this.getConnection(false);
        byte[] trainMode = conn.get("train:mode".getBytes());
        conn.close();
        // Returns null when train mode was never set.
        return trainMode == null ? null : new String(trainMode);
    }

    @Override
    public void setTrainMode(String mode) {
        // Overwrites the single train:mode key with no expiry.
        RedisConnection conn = this.getConnection(false);
        conn.set("train:mode".getBytes(), mode.getBytes());
        conn.close();
    }

    /**
     * <p>读取配置数据库，存储到Redis </p>
     */
    @Override
    public void onConfigDbReader() {

        long beginTimeMillis = System.currentTimeMillis();
        logger.info("----> current shop = {}, isLargeShop = {}, posMarketURL = {}", this.shopCode, this.isLargeShop, this.posMarketURL);

        String localURL = null;
        String remoteURL = null;
        String marketURL = null;
        String code = null;
        String path = null;

        String querySQL = "SELECT marketTag, code,path,localURL,remoteURL,marketURL   FROM classifylocator ";
        List<RouteLocatorBean> systemList = this.getJdbcTemplate().query(querySQL, new BeanPropertyRowMapper<>(RouteLocatorBean.class));

        //开启事务支持
        RedisConnection conn = this.getSyncConnection();
        // Same flow as changeRoute, except for how firstPriority is chosen.
        try {
            String marketTag = null;// 标记 是否是定制的路由
            for (RouteLocatorBean bean : systemList) {
                code = StringUtils.isBlank(bean.getCode()) ? "" : bean.getCode();
                path = StringUtils.isBlank(bean.getPath()) ? "" : bean.getPath();
                localURL = StringUtils.isBlank(bean.getLocalURL()) ? "" : bean.getLocalURL();
                remoteURL = StringUtils.isBlank(bean.getRemoteURL()) ? "" : bean.getRemoteURL();
                marketURL = "";
                marketTag = StringUtils.isBlank(bean.getMarketTag()) ? "" : bean.getMarketTag();
                // As in changeRoute: the market URL is built and written back to classifylocator
                // only for large shops on rows tagged "1".
                if ("Y".equals(this.isLargeShop) && "1".equals(marketTag)) {
                    try {
                        //大店 且为定制路由
                        marketURL = this.posMarketURL;
                        if (path.indexOf("omp-event-webin") > 0) {
                            marketURL += "omp-event-webin";
                        } else {
                            marketURL += "efuture-epos";
                        }
                        //更新该表 marketURL 字段
                        String updateSql = "update classifylocator set marketURL = ? where code = ?";
                        // Outside the Redis transaction; a failure is logged and the row keeps its
                        // computed marketURL.
                        this.getJdbcTemplate().update(updateSql, marketURL, code);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                String hashKey = String.format("posroute:log:%1$s", code); //REDIS 哈希
                conn.hSet(hashKey.getBytes(), "code".getBytes(), code.getBytes());
                conn.hSet(hashKey.getBytes(), "path".getBytes(), path.getBytes());
                conn.hSet(hashKey.getBytes(), "localURL".getBytes(), localURL.getBytes());
                conn.hSet(hashKey.getBytes(), "remoteURL".getBytes(), remoteURL.getBytes());
                conn.hSet(hashKey.getBytes(), "marketURL".getBytes(), marketURL.getBytes()); // market 路由

                // The index that onConfigRouteReader walks and that the next getSyncConnection
                // clears.
                conn.zAdd("posroute:log:update".getBytes(), System.currentTimeMillis(), code.getBytes());
            }

            String methodName = null;
            String firstPriority = null;
            String entryPoint = null;
            String connectTimeout = null;
            String readTimeout = null;
            String orderCustomer = null;

            // posModeFlag is not selected here, so every method keeps the priority from its own
            // row.
            String methodSQL = "SELECT TA.methodName,TA.firstPriority,TA.entryPoint,TA.connectTimeout,TA.readTimeout,TB.localURL,TB.remoteURL,TB.marketURL,TA.orderCustomer"
                    + "   FROM routelocator TA left join classifylocator TB"
                    + "     ON TA.classifyID=TB.classifyID";

            List<RouteMethodBean> methodList = this.getJdbcTemplate().query(methodSQL, new BeanPropertyRowMapper<>(RouteMethodBean.class));
            for (RouteMethodBean bean : methodList) {
                methodName = bean.getMethodName();
                // Null falls back to RouteCode.Priority.FIRST_LOCAL; other null numbers below
                // become "0".
                firstPriority = Integer.toString(null == bean.getFirstPriority() ? RouteCode.Priority.FIRST_LOCAL : bean.getFirstPriority());
                entryPoint = Integer.toString(null == bean.getEntryPoint() ? 0 : bean.getEntryPoint());
                localURL = StringUtils.isBlank(bean.getLocalURL()) ? "" : bean.getLocalURL();
                remoteURL = StringUtils.isBlank(bean.getRemoteURL()) ? "" : bean.getRemoteURL();
                marketURL = StringUtils.isBlank(bean.getMarketURL()) ? "" : bean.getMarketURL();

                connectTimeout = Integer.toString(null == bean.getConnectTimeout() ? 0 : bean.getConnectTimeout());
                readTimeout = Integer.toString(null == bean.getReadTimeout() ? 0 : bean.getReadTimeout());
                orderCustomer = StringUtils.isBlank(bean.getOrderCustomer()) ? "" : bean.getOrderCustomer();

                // The hash key and index member both come from methodName, which therefore must
                // not be null.
                String hashKey = String.format("posmethod:log:%1$s", bean.getMethodName());
                conn.hSet(hashKey.getBytes(), "methodName".getBytes(), methodName.getBytes());
                conn.hSet(hashKey.getBytes(), "firstPriority".getBytes(), firstPriority.getBytes());
                conn.hSet(hashKey.getBytes(), "entryPoint".getBytes(), entryPoint.getBytes());
                conn.hSet(hashKey.getBytes(), "connectTimeout".getBytes(), connectTimeout.getBytes());
                conn.hSet(hashKey.getBytes(), "readTimeout".getBytes(), readTimeout.getBytes());
                conn.hSet(hashKey.getBytes(), "localURL".getBytes(), localURL.getBytes());
                conn.hSet(hashKey.getBytes(), "remoteURL".getBytes(), remoteURL.getBytes());
                conn.hSet(hashKey.getBytes(), "marketURL".getBytes(), marketURL.getBytes());
                conn.hSet(hashKey.getBytes(), "orderCustomer".getBytes(), orderCustomer.getBytes());
                conn.zAdd("posmethod:log:update".getBytes(), System.currentTimeMillis(), methodName.getBytes());
            }
            // The old copy is deleted and the new one written together here.
            conn.exec();
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.onConfigDbReader()() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
    }

    /**
     * <p>从Redis读取路由配置 </p>
     */
    @Override
    public List<CustomRouteLocator.ZuulRouteVO> onConfigRouteReader() {
        long beginTimeMillis = System.currentTimeMillis();

        List<CustomRouteLocator.ZuulRouteVO> response = new ArrayList<CustomRouteLocator.ZuulRouteVO>();
        String code = null;
        String path = null;
        String remoteURL = null;

        // A plain connection: the reads below need their values, and queued MULTI commands would
        // not return them.
        RedisConnection conn = this.getConnection(false);
        try {
            // zRange returns members ordered by score, which is the time of their last sync, so
            // routes come out in that order.
            Set<byte[]> zSet = conn.zRange("posroute:log:update".getBytes(), 0, -1);
            // Pipelining sends one hGetAll per code without waiting, and closePipeline returns the
            // replies in the same order.
            conn.openPipeline();
            Iterator<byte[]> iter = zSet.iterator();
            String routeCode = null;
            String hashKey = null;
            while (iter.hasNext()) {
                routeCode = new String(iter.next());
                hashKey = String.format("posroute:log:%1$s", routeCode);
                // The reply is not used here; it arrives in the list from closePipeline.
                conn.hGetAll(hashKey.getBytes());
            }
            List<Object> resultList = conn.closePipeline();
            // An empty index gives an empty list. A hash that lacks a field makes new String(null)
            // throw, and only routes built before that point are returned.
            for (Object item : resultList) {
                @SuppressWarnings("unchecked")
                Map<byte[], byte[]> dataMap = (Map<byte[], byte[]>) item;
                code = new String(dataMap.get("code".getBytes()));
                path = new String(dataMap.get("path".getBytes()));
                String localURL = new String(dataMap.get("localURL".getBytes()));
                remoteURL = new String(dataMap.get("remoteURL".getBytes()));
                String marketURL = new String(dataMap.get("marketURL".getBytes()));

                CustomRouteLocator.ZuulRouteVO zuulRoute = new CustomRouteLocator.ZuulRouteVO();
                zuulRoute.setId(code); // RouteID
                zuulRoute.setPath(path); // 路由规则
                zuulRoute.setServiceId(null);// 服务ID
                // The route forwards to remoteURL; the local and market URLs read above are not
                // set on the route.
                zuulRoute.setUrl(remoteURL); // 真实URL地址
                zuulRoute.setStripPrefix(true);
                zuulRoute.setRetryable(false); // 是否重试
                zuulRoute.setApiName(null);
                zuulRoute.setEnabled(true); // 是否可用
                response.add(zuulRoute);
            }
        } catch (Exception e) {
            // Matters when the failure happens while commands are still being queued, so the
            // pipeline is closed before the connection.
            if (conn.isPipelined()) {
                conn.closePipeline();
            }
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.onConfigRouteReader() ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
        // The list may be partial or empty after an error; no exception reaches the caller.
        return response;
    }

    @Override
    public RouteMethodBean onConfigMethodReader(String methodCode) {

        long beginTimeMillis = System.currentTimeMillis();
        List<RouteMethodBean> response = new ArrayList<RouteMethodBean>();
        //开启事务支持
        RedisConnection conn = this.getConnection(true);
        try {
            String hashKey = String.format("posmethod:log:%1$s", methodCode); //REDIS 哈希
            conn.hGetAll(hashKey.getBytes());
            // Holds one reply, the hash for methodCode.
            List<Object> resultList = conn.exec();
            for (Object item : resultList) {
                // A null reply means no data, so null is returned at once.
                if (null == item) {
                    return null;
                }
                // A missing key gives an empty map, so an unknown methodCode also returns null.
                if (item instanceof JedisByteHashMap) {
                    JedisByteHashMap hMap = (JedisByteHashMap) item;
                    if (hMap.isEmpty()) {
                        return null;
                    }
                }
                // Lookups below use new byte arrays as keys and rely on the map matching keys by
                // content.
                System.out.println();
                @SuppressWarnings("unchecked")
                Map<byte[], byte[]> dataMap = (Map<byte[], byte[]>) item;
                String methodName = null;
                try {
                    // A missing methodName is printed and left null; any other missing field below
                    // throws to the outer catch, which leaves the result null.
                    methodName = new String(dataMap.get("methodName".getBytes()));
                } catch (Exception e) {
                    System.out.println(item.toString());
                    System.out.println(JSON.toJSONString(item));
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
                String firstPriority = new String(dataMap.get("firstPriority".getBytes()));
                String entryPoint = new String(dataMap.get("entryPoint".getBytes()));
                String localURL = new String(dataMap.get("localURL".getBytes()));
                String remoteURL = new String(dataMap.get("remoteURL".getBytes()));
                String marketURL = new String(dataMap.get("marketURL".getBytes()));
                String connectTimeout = new String(dataMap.get("connectTimeout".getBytes()));
                String readTimeout = new String(dataMap.get("readTimeout".getBytes()));
                // orderCustomer is read only if present, so a hash without that field gives ""
                // instead of failing.
                String orderCustomer = dataMap.containsKey("orderCustomer".getBytes()) ? new String(dataMap.get("orderCustomer".getBytes())) : "";

                RouteMethodBean model = new RouteMethodBean();
                model.setMethodName(methodName);
                // fastjson's castToInt turns the stored decimal text, e.g. "0", back into an
                // Integer.
                model.setFirstPriority(TypeUtils.castToInt(firstPriority));
                model.setEntryPoint(TypeUtils.castToInt(entryPoint));
                model.setLocalURL(localURL);
                model.setRemoteURL(remoteURL);
                model.setMarketURL(marketURL);
                model.setConnectTimeout(TypeUtils.castToInt(connectTimeout));
                model.setReadTimeout(TypeUtils.castToInt(readTimeout));
                model.setOrderCustomer(orderCustomer);
                response.add(model);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            //关闭Redis
            try {
                conn.close();
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
            }
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.onConfigMethodReader ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
        // Returns the single parsed bean, or null when nothing was found or parsing failed.
        return (response.size() > 0) ? response.get(0) : null;
    }

    @Override
    public String onEntryPointReader(String flowNo) {
        String flowFlag = null;
        long beginTimeMillis = System.currentTimeMillis();
        RedisConnection conn = this.getConnection(false);
        try {
            String hashKey = String.format("posentry:log:%1$s", flowNo); //REDIS 哈希
            // Despite the name hashKey, this is a plain string key written by onEntryPointWriter.
            byte[] keyBytes = conn.get(hashKey.getBytes());
            // A missing or expired key leaves flowFlag null, as does any Redis error caught below.
            if (null != keyBytes) {
                flowFlag = new String(keyBytes);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.onEntryPointReader ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
        return flowFlag;
    }

    @Override
    public void onEntryPointWriter(String flowNo, String flowFlag) {
        long beginTimeMillis = System.currentTimeMillis();
        RedisConnection conn = this.getConnection(false);
        try {
            String hashKey = String.format("posentry:log:%1$s", flowNo); //REDIS 哈希

            // The expiry is worked out as eight hours from now: 8 * 3600 * 1000 = 28,800,000 ms.
            Date expiration = new Date();
            expiration.setTime(expiration.getTime() + 8 * 3600 * 1000);
            // Time spent between the two clock reads is subtracted, and integer division rounds
            // down, so if 1 ms passes the TTL is 28,799 seconds.
            int seconds = (int) ((expiration.getTime() - System.currentTimeMillis()) / 1000);

            // set and expire are separate commands, so the key exists without a TTL for a moment.
            conn.set(hashKey.getBytes(), flowFlag.getBytes());
            conn.expire(hashKey.getBytes(), seconds);//设置有效期8小时

            // Records flowNo with the current time as score; writing the same flow again only
            // moves its score.
            conn.zAdd("posentry:log:update".getBytes(), System.currentTimeMillis(), flowNo.getBytes());
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.onEntryPointWriter ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }

    }

    @Override
    public void onEntryPointClean(String flowNo) {
        long beginTimeMillis = System.currentTimeMillis();
        RedisConnection conn = this.getConnection(false);
        try {
            String hashKey = String.format("posentry:log:%1$s", flowNo); //REDIS 哈希
            // Only the flag key is removed, so a later onEntryPointReader for this flow returns
            // null.
            conn.del(hashKey.getBytes());
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.onEntryPointWriter ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }

    }

    @Override
    public void onPosOnline(int netType) {
        long beginTimeMillis = System.currentTimeMillis();
        RedisConnection conn = this.getConnection(false);
        try {
            String hashKey = "posonline:log:update"; // REDIS 哈希
            // Stores netType as decimal text in a plain string key, which isPosOnline and
            // currentNetType read.
            conn.set(hashKey.getBytes(), String.valueOf(netType).getBytes());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            e.printStackTrace();
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            // The label shows 0 and 1 by name and any other value as "2-离线".
            logger.info(String.format("RouteLocatorServiceImpl.onPosOnline(%1$s)  ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", netType == 0 ? "0-脱机" : netType == 1 ? "1-在线" : "2-离线", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
    }

    @Override
    public boolean isPosOnline() {
        long beginTimeMillis = System.currentTimeMillis();
        RedisConnection conn = this.getConnection(false);
        try {
            String hashKey = "posonline:log:update"; // REDIS 哈希
            byte[] resultBytes = conn.get(hashKey.getBytes()); // 0-脱机,1-在线, 2-离线

            // With no stored state, the POS is treated as online.
            if (null == resultBytes) {
                return true;
            }
            String resultString = new String(resultBytes);
            // A blank value is also treated as online.
            if (StringUtils.isBlank(resultString)) {
                return true;
            }
            // Only the offline state that onPosOffline writes, "0", returns false.
            if ("0".equals(resultString)) { // 脱机不返回true
                return false;
            }
            return true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            // A Redis error also reports online, so a read failure never blocks online use.
            return true;
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.isPosOnline ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
    }

    // 1:在线, 2离线, 0:脱机
    @Override
    public int currentNetType() {
        long beginTimeMillis = System.currentTimeMillis();
        RedisConnection conn = this.getConnection(false);
        try {
            String hashKey = "posonline:log:update"; // REDIS 哈希
            byte[] resultBytes = conn.get(hashKey.getBytes()); // 0-脱机,1-在线, 2-离线
            // With no stored state, the default type is 1.
            if (null == resultBytes) {
                return 1;
            }
            String resultString = new String(resultBytes);
            if (StringUtils.isBlank(resultString)) {
                return 1;
            }
            // Text that is not a number throws NumberFormatException; the catch below turns it
            // into 1, e.g. "abc" gives 1.
            return Integer.valueOf(resultString);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            // Every failure, Redis or parsing, falls back to type 1.
            return 1;
        } finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            logger.debug(String.format("RouteLocatorServiceImpl.currentNetType ---> starttime->[%1$s] endtime->[%2$s] usetime->[%3$d] timestamp->[%4$s]", formatter.format(new Date(beginTimeMillis)),
                    formatter.format(new Date(endTimeMillis)), endTimeMillis - beginTimeMillis, formatter.format(new Date())));
        }
    }

    @Override
    public String getHealthCheckUrl(int netType) {
        String resultString = "";
        String hashKey = "";
        String hashField = "";
        RedisConnection conn = this.getConnection(false);

        try {
            // The hash a sync writes for the classifylocator row whose code is "posserver".
            hashKey = "posroute:log:posserver"; // REDIS 哈希
            Map<byte[], byte[]> map = conn.hGetAll(hashKey.getBytes());
            // When the key is missing, hGetAll normally returns an empty map, so that case ends at
            // the null field check below.
            if (null == map) {
                return resultString;
            }
            //0-脱机,1-在线, 2-离线
            if (netType == 1) {
                hashField = "remoteURL";
            } else {
                hashField = "marketURL";
            }

            byte[] resultBytes = map.get(hashField.getBytes());
            if (null == resultBytes) {
                return resultString;
            }

            resultString = new String(resultBytes);
            // For type 1 the portal path is appended, e.g. remoteURL "R" gives "R/portal/"; the
            // market URL is returned as stored.
            if (netType == 1) {
                resultString = resultString + "/portal/";
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        } finally {
            conn.close();
        }

        // "" when the hash or field is missing or Redis fails.
        return resultString;
    }

    @Override
    public void setSynStatusFinish() {

    }
}
