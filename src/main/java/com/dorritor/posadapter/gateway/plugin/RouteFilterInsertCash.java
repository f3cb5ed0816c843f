/*
 * Rewrites an outgoing request body using the ServiceResponse passed in. The response data is
 * parsed as JSON, and its ph_key, clearTime and requstParam.syjprecashtemplate values are copied
 * into the request JSON. The method then returns a new entity with the original headers. If a
 * check fails or anything throws, the original entity is returned unchanged.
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
 * 集市零售挂单
 */
@Component
public class RouteFilterInsertCash  implements RoutePluginService {
    private static final Logger logger = LoggerFactory.getLogger(RouteFilterInsertCash.class);

    @Override
    public HttpEntity<String> onAction(Map<String, String> params, HttpEntity<String> postEntity, ServiceResponse response) {
        // The untouched entity is the default result; only a full success replaces it.
        HttpEntity<String> responseEntity = postEntity;
        if (postEntity != null && postEntity.hasBody()) {

            String body = postEntity.getBody();

            // The catch also covers a null response or data, which throws on toString, and
            // malformed JSON; all of these leave the original entity.
            try {
                //返回结果转换
                JSONObject returnObj = JSON.parseObject(response.getData().toString());
                //请求参数数据
                JSONObject paramsObj = JSON.parseObject(body);

                // The response must contain both ph_key and clearTime. requstParam is not checked
                // here.
                boolean successful = true;
                if (returnObj == null) {
                    logger.error(getClass().getSimpleName() + "--->Return data is null");
                    successful = false;
                } else if (!returnObj.containsKey("ph_key")) {
                    logger.error(getClass().getSimpleName() + "--->ph_key is null");
                    successful = false;
                } else if (!returnObj.containsKey("clearTime")) {
                    logger.error(getClass().getSimpleName() + "--->clearTime is null");
                    successful = false;
                }

                if (successful) {
                    if (paramsObj == null) {
                        logger.error(getClass().getSimpleName() + "--->Body data is null");
                        successful = false;
                    } else {
                        // ph_key from the response is stored under the name ph_key1 in the
                        // request.
                        paramsObj.put("ph_key1", returnObj.getString("ph_key"));//将ph_key赋值到请求参数勋中ph_key1字段
                        paramsObj.put("clearTime", returnObj.getString("clearTime"));//将clearTime字段赋值到请求参数勋中
                        // If requstParam is absent, getJSONObject returns null and get throws. The
                        // catch then returns the original entity, and the partly changed paramsObj
                        // is discarded.
                        paramsObj.put("syjprecashtemplate", returnObj.getJSONObject("requstParam").get("syjprecashtemplate"));//将syjprecashtemplate字段赋值到请求参数勋中

                        String newBody = JSON.toJSONString(paramsObj);
                        // Example: body {"a":1} with data
                        // {"ph_key":"K","clearTime":"T","requstParam":{"syjprecashtemplate":"S"}}
                        // gives a body holding a, ph_key1 "K", clearTime "T" and
                        // syjprecashtemplate "S".
                        responseEntity = new HttpEntity<>(newBody, postEntity.getHeaders());

                        logger.info(String.format(getClass().getSimpleName() + "--->(%1$s,%2$s,%3$s)--->%4$s",
                                JSON.toJSONString(params), body, JSON.toJSONString(response), newBody));
                    }
                }
            } catch (Exception e) {
                logger.error(getClass().getSimpleName() + "--->Exception:" + e.getMessage());
            }
        }
        return responseEntity;
    }
}
