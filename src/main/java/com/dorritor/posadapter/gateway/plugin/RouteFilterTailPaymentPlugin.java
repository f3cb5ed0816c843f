/*
 * Copies tailPayNo from the ServiceResponse data to the top level of the outgoing request JSON. It
 * returns a new entity with the original headers. Both parsed documents are logged before any
 * check. A missing response, key or body, or any exception, returns the original entity.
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

/**
 * 尾款缴纳插件补齐参数
 */
@Component
public class RouteFilterTailPaymentPlugin implements RoutePluginService {
    private static final Logger logger = LoggerFactory.getLogger(RouteFilterTailPaymentPlugin.class);

    @Override
    public HttpEntity<String> onAction(Map<String, String> params, HttpEntity<String> postEntity, ServiceResponse response) {
        // The fallback result is the original entity.
        HttpEntity<String> responseEntity = postEntity;
        if (postEntity != null && postEntity.hasBody()) {

            String body = postEntity.getBody();

            try {
                // A null response or data, or invalid JSON, throws into the catch before the
                // logging below runs.
                JSONObject returnObj = JSON.parseObject(response.getData().toString());
                JSONObject paramsObj = JSON.parseObject(body);
                //记录请求参数与返回结果
                logger.info(String.format(getClass().getSimpleName() + "--->(%1$s,%2$s)",JSON.toJSONString(paramsObj),JSON.toJSONString(returnObj)));

                // Only the presence of tailPayNo is checked; a null value for it still passes.
                boolean successful = true;
                if (returnObj == null) {
                    logger.error(getClass().getSimpleName() + "--->Return data is null");
                    successful = false;
                } else if (!returnObj.containsKey("tailPayNo")) {
                    logger.error("RouteFilterTailPaymentPlugin--->tailPayNo is null");
                    successful = false;
                }

                if (successful) {
                    if (paramsObj == null) {
                        logger.error(getClass().getSimpleName() + "--->Body data is null");
                        successful = false;
                    } else {
                        // Example: body {"id":1} with data {"tailPayNo":"T1"} gives
                        // {"id":1,"tailPayNo":"T1"}.
                        paramsObj.put("tailPayNo", returnObj.getString("tailPayNo"));

                        String newBody = JSON.toJSONString(paramsObj);
                        responseEntity = new HttpEntity<>(newBody, postEntity.getHeaders());

                        logger.info(String.format(getClass().getSimpleName() + "--->(%1$s,%2$s,%3$s)--->%4$s",
                                JSON.toJSONString(params), body, JSON.toJSONString(response), newBody));
                    }
                }
            } catch (Exception e) {
                // The original entity is returned after an exception; no partial body is sent.
                logger.error(getClass().getSimpleName() + "--->Exception:" + e.getMessage());
            }
        }
        return responseEntity;
    }
}
