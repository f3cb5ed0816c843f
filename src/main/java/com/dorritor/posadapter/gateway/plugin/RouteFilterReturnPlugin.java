/*
 * Copies returnSheetNo from the ServiceResponse data into the nested returnOrder object of the
 * outgoing request JSON. It returns a new entity with the original headers. Both JSON documents
 * are checked step by step. Any failed check or exception returns the original entity unchanged.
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
public class RouteFilterReturnPlugin implements RoutePluginService {
    private static final Logger logger = LoggerFactory.getLogger(RouteFilterReturnPlugin.class);

    @Override
    public HttpEntity<String> onAction(Map<String, String> params, HttpEntity<String> postEntity, ServiceResponse response) {
        // The original entity is the fallback for every failure path.
        HttpEntity<String> responseEntity = postEntity;
        if (postEntity != null && postEntity.hasBody()) {

            String body = postEntity.getBody();

            try {
                // Data that is not valid JSON, or is null, makes parsing or toString throw, which
                // ends in the catch.
                JSONObject returnObj = JSON.parseObject(response.getData().toString());
                JSONObject paramsObj = JSON.parseObject(body);

                boolean successful = true;
                String sheetno = null;
                if (returnObj == null) {
                    logger.error("RouteFilterReturnPlugin--->Return data is null");
                    successful = false;
                } else if (!returnObj.containsKey("returnSheetNo")) {
                    logger.error("RouteFilterReturnPlugin--->returnSheetNo is null");
                    successful = false;
                } else {
                    // containsKey is true even when the value is null, so sheetno can be null here
                    // and is still written later.
                    sheetno = returnObj.getString("returnSheetNo");
                }

                if (successful) {
                    if (paramsObj == null) {
                        logger.error("RouteFilterReturnPlugin--->Body data is null");
                        successful = false;
                    } else if (!paramsObj.containsKey("returnOrder")) {
                        logger.error("RouteFilterReturnPlugin--->returnOrder is null");
                        successful = false;
                    } else {
                        JSONObject dataRow = paramsObj.getJSONObject("returnOrder");
                        // Covers a returnOrder key that is present but has a null value.
                        if (dataRow == null) {
                            logger.error("RouteFilterReturnPlugin--->returnOrder is null");
                            successful = false;
                        } else {
                            // The write happens in place inside paramsObj, so serializing
                            // paramsObj picks it up. Example: {"returnOrder":{"id":5}} with data
                            // {"returnSheetNo":"R1"} gives
                            // {"returnOrder":{"id":5,"returnSheetNo":"R1"}}.
                            dataRow.put("returnSheetNo", sheetno);
                            String newBody = JSON.toJSONString(paramsObj);
                            responseEntity = new HttpEntity<>(newBody, postEntity.getHeaders());
                            logger.info(String.format("RouteFilterReturnPlugin--->(%1$s,%2$s,%3$s)--->%4$s",
                                    JSON.toJSONString(params), body, JSON.toJSONString(response), newBody));
                        }
                    }
                }
            } catch (Exception e) {
                // Only the exception message is logged; the stack trace is not.
                logger.error("RouteFilterReturnPlugin--->Exception:" + e.getMessage());
            }
        }
        return responseEntity;
    }
}
