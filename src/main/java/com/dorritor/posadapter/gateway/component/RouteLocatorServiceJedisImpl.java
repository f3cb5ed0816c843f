/*
 * Keeps the gateway's routing configuration and run-time flags in Redis database 9, with the
 * database tables as the source for routing data. onConfigDbReader copies the routelocator and
 * classifylocator rows into one Redis hash per method and per route, and lists each hash's name in
 * a sorted-set index. onConfigRouteReader and onConfigMethodReader read those hashes back, so they
 * find data only after a copy has been written. Per-flow entry-point flags are kept as strings
 * that expire after eight hours, and the network state is kept as one string key. Each method that
 * uses Redis takes its own connection, closes it in a finally block and prints its timing with the
 * inherited formatter.
 */
package com.dorritor.posadapter.gateway.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.dorritor.posadapter.gateway.constant.RouteCode;
import com.dorritor.posadapter.gateway.entity.RouteLocatorBean;
import com.dorritor.posadapter.gateway.entity.RouteMethodBean;
import com.dorritor.posadapter.gateway.redis.RedisClient;
import com.dorritor.posadapter.gateway.route.CustomRouteLocator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

/**
 * Redis-backed variant of RouteLocatorServiceImpl; the database access and health-check settings
 * go unchanged to the parent, and the methods at the end that the Redis variant does not use
 * return null or do nothing.
 */
public class RouteLocatorServiceJedisImpl extends RouteLocatorServiceImpl {
    public RouteLocatorServiceJedisImpl(JdbcTemplate jdbcTemplate, RestBootstrap rootRestClientBootstrap, String rootHealthCheckUrl, RestBootstrap localRestClientBootstrap, String localHealthCheckUrl) {
        super(jdbcTemplate, rootRestClientBootstrap, rootHealthCheckUrl, localRestClientBootstrap, localHealthCheckUrl);
    }

    // Connection switched to Redis database 9
    private  Jedis getConnection() {
        // Every reader and writer takes its connection through here, so they all work in
        // database 9.
        Jedis response = RedisClient.getJedisResource();
        response.select(9);
        return response;
    }

    /**
     * Replaces the whole Redis copy of the routing tables in one MULTI/EXEC transaction, so
     * readers see either the old copy or the new one.
     */
    @Override
    public void onConfigDbReader() {
        long beginTimeMillis = System.currentTimeMillis();
        // With the left join, a method whose classifyID has no classifylocator row still comes
        // back, with null URLs, and those are stored as empty strings below.
        String methodSQL = "SELECT TA.methodName,TA.firstPriority,TA.entryPoint,TA.connectTimeout,TA.readTimeout,TB.localURL,TB.remoteURL,TB.marketURL,TA.orderCustomer   " +
                "FROM routelocator TA left join classifylocator TB     ON TA.classifyID=TB.classifyID";
        List<RouteMethodBean> methodList = this.getJdbcTemplate().query(methodSQL,new BeanPropertyRowMapper<RouteMethodBean>(RouteMethodBean.class));
        String querySQL = "SELECT code,path,localURL,remoteURL,marketURL   " +
                "FROM classifylocator ";
        List<RouteLocatorBean> systemList = this.getJdbcTemplate().query(querySQL,new BeanPropertyRowMapper<RouteLocatorBean>(RouteLocatorBean.class));
        Jedis conn = this.getConnection();
        // The hashes and indexes of the last copy, deleted first in the transaction below, so that
        // a row deleted from its table since then is not read back.
        List<String> oldKeys = new ArrayList<String>();
        // Both key families share one layout: "<prefix>update" is the sorted-set index, and
        // "<prefix><member>" is the hash of each member it lists.
        for (String prefix : new String[] {"posmethod:log:", "posroute:log:"}) {
            oldKeys.add(prefix + "update");
            // A range of 0 to -1 returns every member of the index; a missing index gives an empty
            // set, so only the index key itself is deleted.
            for (String member : conn.zrange(prefix + "update", 0, -1)) {
                oldKeys.add(prefix + member);
            }
        }
        // Commands on tx are queued and not run until exec, so the delete and all the writes below
        // are applied together.
        Transaction tx = conn.multi();
        try {
            // The array always holds at least the two index keys, so DEL is never called with no
            // keys.
            tx.del(oldKeys.toArray(new String[oldKeys.size()]));
            for (RouteMethodBean bean : methodList) {
                String methodName = bean.getMethodName();
                // Null numbers become "0", or FIRST_LOCAL for the priority, and blank strings
                // become "", so every hash gets all nine fields as strings and the reader never
                // finds one missing.
                String firstPriority = Integer.toString(bean.getFirstPriority() == null ? RouteCode.Priority.FIRST_LOCAL : bean.getFirstPriority());
                String entryPoint = Integer.toString(bean.getEntryPoint() == null ? 0 : bean.getEntryPoint());
                String localURL = StringUtils.isBlank(bean.getLocalURL()) ? "" : bean.getLocalURL();
                String remoteURL = StringUtils.isBlank(bean.getRemoteURL()) ? "" : bean.getRemoteURL();
                String marketURL = StringUtils.isBlank(bean.getMarketURL()) ? "" : bean.getMarketURL();
                String connectTimeout = Integer.toString(bean.getConnectTimeout() == null ? 0 : bean.getConnectTimeout());
                String readTimeout = Integer.toString(bean.getReadTimeout() == null ? 0 : bean.getReadTimeout());
                String orderCustomer = StringUtils.isBlank(bean.getOrderCustomer()) ? "" : bean.getOrderCustomer();

                // For example, a method named queryOrder is stored under
                // "posmethod:log:queryOrder".
                String hashKey = String.format("posmethod:log:%1$s", bean.getMethodName());
                tx.hset(hashKey, "methodName", methodName);
                tx.hset(hashKey, "firstPriority", firstPriority);
                tx.hset(hashKey, "entryPoint", entryPoint);
                tx.hset(hashKey, "connectTimeout", connectTimeout);
                tx.hset(hashKey, "readTimeout", readTimeout);
                tx.hset(hashKey, "localURL", localURL);
                tx.hset(hashKey, "remoteURL", remoteURL);
                tx.hset(hashKey, "marketURL", marketURL);
                tx.hset(hashKey, "orderCustomer", orderCustomer);

                // The score is the write time. A duplicate methodName writes into the same hash
                // and only updates its score, so the index keeps one member per name.
                tx.zadd("posmethod:log:update", System.currentTimeMillis(), methodName);
            }

            for (RouteLocatorBean bean : systemList) {
                String code = StringUtils.isBlank(bean.getCode()) ? "" : bean.getCode();
                String path = StringUtils.isBlank(bean.getPath()) ? "" : bean.getPath();
                String localURL = StringUtils.isBlank(bean.getLocalURL()) ? "" : bean.getLocalURL();
                String remoteURL = StringUtils.isBlank(bean.getRemoteURL()) ? "" : bean.getRemoteURL();
                String marketURL = StringUtils.isBlank(bean.getMarketURL()) ? "" : bean.getMarketURL();

                // A blank code still gets written, under the key "posroute:log:" with an empty
                // suffix.
                String hashKey = String.format("posroute:log:%1$s", code);
                tx.hset(hashKey, "code", code);
                tx.hset(hashKey, "path", path);
                tx.hset(hashKey, "localURL", localURL);
                tx.hset(hashKey, "remoteURL", remoteURL);
                tx.hset(hashKey, "marketURL", marketURL);

                tx.zadd("posroute:log:update", System.currentTimeMillis(), code);
            }

            // If anything throws before this line, exec is never called, and closing the
            // connection in the finally block drops the queued commands, so the old copy stays.
            tx.exec();
        }finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s() ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "onConfigDbReader()", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }
    }

    /**
     * Builds one enabled Zuul route for each code listed in the route index, with the remote URL
     * as the target.
     */
    @Override
    public List<CustomRouteLocator.ZuulRouteVO> onConfigRouteReader() {
        long beginTimeMillis = System.currentTimeMillis();
        List<CustomRouteLocator.ZuulRouteVO> response = new ArrayList<CustomRouteLocator.ZuulRouteVO>();
        Jedis conn = this.getConnection();
        Pipeline pipeline = null;
        try {
            // Members come back in ascending score order, which is the order of their write times,
            // so the routes keep that order.
            Set<String> zSet = conn.zrange("posroute:log:update", 0, -1);

            pipeline = conn.pipelined();
            // Inside the pipelined transaction, each hgetAll only returns a Response placeholder;
            // its value can be read only after exec has run.
            pipeline.multi();
            List<Response<Map<String, String>>> resultList = new ArrayList<Response<Map<String, String>>>();
            Iterator<String> iter = zSet.iterator();
            while(iter.hasNext()) {
                String routeCode = iter.next();
                String hashKey = String.format("posroute:log:%1$s",routeCode);
                Response<Map<String, String>> responsePipe = pipeline.hgetAll(hashKey);
                resultList.add(responsePipe);
            }

            pipeline.exec();
            pipeline.close();

            for (Response<Map<String,String>> dataPipe : resultList) {
                // A member whose hash is missing gives an empty map, so new String(null) throws a
                // NullPointerException. The catch below then returns only the routes built before
                // it.
                Map<String,String> dataMap = dataPipe.get();

                String code = new String(dataMap.get("code"));
                String path = new String(dataMap.get("path"));
                String localURL = new String(dataMap.get("localURL"));
                String remoteURL = new String(dataMap.get("remoteURL"));
                String marketURL = new String(dataMap.get("marketURL"));

                CustomRouteLocator.ZuulRouteVO zuulRoute = new CustomRouteLocator.ZuulRouteVO();
                zuulRoute.setId(code);
                zuulRoute.setPath(path);
                zuulRoute.setServiceId(null);
                // The route is always sent to the remote URL and drops its path prefix; serviceId
                // and apiName are left null.
                zuulRoute.setUrl(remoteURL);
                zuulRoute.setStripPrefix(true);
                zuulRoute.setRetryable(false);
                zuulRoute.setApiName(null);
                zuulRoute.setEnabled(true);

                response.add(zuulRoute);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }finally {
            if (pipeline != null) {
                try {
                    pipeline.close();
                } catch (Exception epipeline) {
                    System.out.println(epipeline.getMessage());
                    epipeline.printStackTrace();
                }
            }
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "onConfigRouteReader()", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }
        return response;
    }

    /**
     * Looks up one method's hash and returns it as a bean, or null when it is absent or cannot be
     * read.
     */
    @Override
    public RouteMethodBean onConfigMethodReader(String methodCode) {
        long beginTimeMillis = System.currentTimeMillis();
        List<RouteMethodBean> response = new ArrayList<RouteMethodBean>();
        Jedis conn = this.getConnection();
        System.out.println("====>" + conn.getClient().getPort());

        // One hgetAll inside MULTI/EXEC, so the exec result is a list with a single entry: the
        // hash as a map.
        Pipeline pipeline = conn.pipelined();
        pipeline.multi();
        try {
            String hashKey = String.format("posmethod:log:%1$s", methodCode);
            pipeline.hgetAll(hashKey);

            List<Object> resultList = new ArrayList<Object>();
            try {
                Response<List<Object>> responsePipe = pipeline.exec();
                pipeline.close();
                resultList = responsePipe.get();
            } catch (Exception e) {
                System.out.println(hashKey + "===>" + e.getMessage());
            }

            for (Object item : resultList) {
                if (item == null) {
                    return null;
                }
                System.out.println();
                Map<String, String> dataMap = (Map<String, String>) item;
                // An empty map means there is no hash for methodCode, for example before
                // onConfigDbReader has run.
                if (dataMap.isEmpty())
                    return null;

                String methodName = null;
                // A missing methodName is caught here and left null, and the bean is still built;
                // a missing field further down throws into the outer catch, and the method then
                // returns null.
                try {
                    methodName = new String(dataMap.get("methodName"));
                }catch (Exception e) {
                    System.out.println(item.toString());
                    System.out.println(JSON.toJSONString(item));
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }
                String firstPriority = new String(dataMap.get("firstPriority"));
                String entryPoint = new String(dataMap.get("entryPoint"));
                String localURL = new String(dataMap.get("localURL"));
                String remoteURL = new String(dataMap.get("remoteURL"));
                String marketURL = new String(dataMap.get("marketURL"));
                String connectTimeout = new String(dataMap.get("connectTimeout"));
                String readTimeout = new String(dataMap.get("readTimeout"));
                // orderCustomer is the one field treated as optional; when it is absent it becomes
                // "".
                String orderCustomer = dataMap.containsKey("orderCustomer") ? new String(dataMap.get("orderCustomer")) : "";

                RouteMethodBean model = new RouteMethodBean();
                model.setMethodName(methodName);
                // The fields were stored as decimal strings, so "1" comes back as the Integer 1.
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
            System.out.println(e.getMessage());
            e.printStackTrace();
        }finally {
            if (pipeline != null) {
                try {
                    pipeline.close();
                } catch (Exception epipeline) {
                    System.out.println(epipeline.getMessage());
                    epipeline.printStackTrace();
                }
            }
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "onConfigMethodReader", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }

        // The single command gives at most one bean.
        return response.size() > 0 ? response.get(0) : null;
    }

    /**
     * Returns the stored flag for flowNo, or null when the key has expired, was never set or the
     * read failed.
     */
    @Override
    public String onEntryPointReader(String flowNo) {
        String flowFlag = null;
        long beginTimeMillis = System.currentTimeMillis();
        Jedis conn = this.getConnection();
        try {
            String hashKey = String.format("posentry:log:%1$s", flowNo);
            flowFlag = conn.get(hashKey);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "onEntryPointReader", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }

        return flowFlag;
    }

    @Override
    public void onEntryPointWriter(String flowNo, String flowFlag) {
        long beginTimeMillis = System.currentTimeMillis();
        Jedis conn = this.getConnection();
        try {
            String hashKey = String.format("posentry:log:%1$s", flowNo);
            Date expiration = new Date();
            // 8 * 3600 * 1000 = 28,800,000 ms, which fits in an int without overflow.
            expiration.setTime(expiration.getTime() + 8 * 3600 * 1000);
            // This gives about 28,800 seconds. The clock has moved a little since the line above,
            // so integer division can give 28,799.
            int seconds = (int) ((expiration.getTime() - System.currentTimeMillis()) / 1000);

            conn.set(hashKey,flowFlag);
            conn.expire(hashKey,seconds);

            // The index records the flow number with the write time; onEntryPointClean deletes
            // only the flag key.
            conn.zadd("posentry:log:update", System.currentTimeMillis(), flowNo);
        }catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "onEntryPointWriter", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }
    }

    /**
     * Deletes the flag key for flowNo; deleting a key that does not exist is not an error.
     */
    @Override
    public void onEntryPointClean(String flowNo) {
        long beginTimeMillis = System.currentTimeMillis();
        Jedis conn = this.getConnection();
        try {
            String hashKey = String.format("posentry:log:%1$s", flowNo);
            conn.del(hashKey);
        }catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "onEntryPointWriter", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }
    }

    /**
     * Stores the network type as a decimal string, for example 2 as "2", which isPosOnline and
     * currentNetType read back.
     */
    @Override
    public void onPosOnline(int netType) {
        long beginTimeMillis = System.currentTimeMillis();
        Jedis conn = this.getConnection();
        try {
            String hashKey = "posonline:log:update";
            conn.set(hashKey.getBytes(), String.valueOf(netType).getBytes());
            conn.set(hashKey,String.valueOf(netType));

        }catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            // The log labels the values 0, 1 and 2; other values are printed with the label for 2.
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s(%2$s) ---> starttime->[%3$s] endtime->[%4$s] usetime->[%5$d] timestamp->[%6$s]", "onPosOnline", netType == 0 ? "0-脱机" : (netType == 1 ? "1-在线" : "2-离线"), formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }
    }
    /**
     * Reports offline only when the stored value is exactly "0"; a missing or blank value, any
     * other value or a Redis error counts as online.
     */
    @Override
    public boolean isPosOnline() {
        long beginTimeMillis = System.currentTimeMillis();
        Jedis conn = this.getConnection();
        try {
            String hashKey="posonline:log:update";
            String resultString = conn.get(hashKey);

            if (StringUtils.isBlank(resultString)) {
                return true;
            } else {
                if ("0".equals(resultString)) {
                    return false;
                }else{
                    return true;
                }
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
            e.printStackTrace();
            return true;
        }finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "isPosOnline", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }
    }
    /**
     * Returns the stored network type and falls back to 1 when the key is missing or empty.
     */
    @Override
    public int currentNetType() {
        long beginTimeMillis = System.currentTimeMillis();
        Jedis conn = this.getConnection();
        try {
            String hashKey="posonline:log:update";
            String resultString = conn.get(hashKey);

            if (StringUtils.isEmpty(resultString)) {
                return 1;
            } else {
                // A value that is not a number, such as " " (which isEmpty does not treat as
                // empty), makes valueOf throw; the catch then returns 1.
                return Integer.valueOf(resultString);
            }
        }catch (Exception e){
            System.out.println(e.getMessage());
            e.printStackTrace();
            return 1;
        }finally {
            conn.close();
            long endTimeMillis = System.currentTimeMillis();
            System.out.println(String.format("RouteLocatorServiceImpl.%1$s ---> starttime->[%2$s] endtime->[%3$s] usetime->[%4$d] timestamp->[%5$s]", "currentNetType", formatter.format(new Date(beginTimeMillis)), formatter.format(new Date(endTimeMillis)),(endTimeMillis - beginTimeMillis),formatter.format(new Date())));
        }
    }

    /**
     * Always returns null for any net type in this Redis-backed variant.
     */
    @Override
    public String getHealthCheckUrl(int netType) {
        return null;
    }
    /**
     * Does nothing here; none of the methods below touches Redis.
     */
    @Override
    public void setSynStatusFinish() {
    }
    @Override
    public void setShopInfo(String shopCode, String isLargeShop, String posMarketURL) {

    }

    @Override
    public void changeRoute(String trainPriority) {

    }
    @Override
    public String getTrainMode(){
        return null;
    }

    @Override
    public void setTrainMode(String mode){

    }

    @Override
    public String getIsLargeShop(){
        return null;
    }
}
