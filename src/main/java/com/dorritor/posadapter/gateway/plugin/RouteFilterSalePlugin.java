/*
 * Copies sheetNo from the ServiceResponse data into data.orders of the outgoing request JSON. It
 * returns a new entity with the original headers. The response and the body path are checked level
 * by level first. Any failed check or exception returns the original entity.
 */
package com.dorritor.posadapter.gateway.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.posadapter.gateway.entity.ServiceResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Component;

@Component
public class RouteFilterSalePlugin implements RoutePluginService {
    private static final Logger logger = LoggerFactory.getLogger(RouteFilterSalePlugin.class);

    @Override
    public HttpEntity<String> onAction(Map<String, String> params, HttpEntity<String> postEntity, ServiceResponse response) {
        // The unchanged entity is returned unless every check passes.
        HttpEntity<String> responseEntity = postEntity;
        if (postEntity != null && postEntity.hasBody()) {

            String body = postEntity.getBody();

            try {
                // Null or non-JSON data throws here or on toString and falls to the catch.
                JSONObject returnObj = JSON.parseObject(response.getData().toString());
                JSONObject paramsObj = JSON.parseObject(body);

                boolean successful = true;
                String sheetno = null;
                if (returnObj == null) {
                    logger.error("RouteFilterSalePlugin--->Return data is null");
                    successful = false;
                } else if (!returnObj.containsKey("sheetNo")) {
                    logger.error("RouteFilterSalePlugin--->sheetNo is null");
                    successful = false;
                } else {
                    // A present but null sheetNo passes the check and is written as null.
                    sheetno = returnObj.getString("sheetNo");
                }

                if (successful) {
                    if (paramsObj == null) {
                        logger.error("RouteFilterSalePlugin--->Body data is null");
                        successful = false;
                    } else if (!paramsObj.containsKey("data")) {
                        logger.error("RouteFilterSalePlugin--->data is null");
                        successful = false;
                    } else if (!paramsObj.getJSONObject("data").containsKey("orders")) {
                        logger.error("RouteFilterSalePlugin--->orders is null");
                        successful = false;
                    } else {
                        JSONObject dataJson = paramsObj.getJSONObject("data");
                        JSONObject dataRow = dataJson.getJSONObject("orders");
                        // If orders is present but null, dataRow is null, and put throws into the
                        // catch. Example: {"data":{"orders":{"q":2}}} with data {"sheetNo":"S9"}
                        // gives orders {"q":2,"sheetNo":"S9"}.
                        dataRow.put("sheetNo", sheetno); //将sheetNo字段赋值到请求参数中
                        String newBody = JSON.toJSONString(paramsObj);
                        responseEntity = new HttpEntity<>(newBody, postEntity.getHeaders());
                        logger.info(String.format("RouteFilterSalePlugin--->(%1$s,%2$s,%3$s)--->%4$s",
                                JSON.toJSONString(params), body, JSON.toJSONString(response), newBody));
                    }
                }
            } catch (Exception e) {
                // The catch keeps the original entity, because responseEntity has not been
                // reassigned yet.
                logger.error("RouteFilterSalePlugin--->Exception:" + e.getMessage());
            }
        }
        return responseEntity;
    }

}
