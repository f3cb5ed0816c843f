/*
 * Adds an opgId field to the outgoing request JSON, taking the value from the ServiceResponse data
 * read as a plain string. It returns a new entity with the original headers. A blank id, a null
 * body parse or any exception returns the original entity.
 */
package com.dorritor.posadapter.gateway.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorritor.posadapter.gateway.entity.ServiceResponse;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Component;

/**
 * 重打请求插件补齐参数
 */
@Component
public class RouteFilterReprint implements RoutePluginService {
    private static final Logger logger = LoggerFactory.getLogger(RouteFilterReprint.class);

    @Override
    public HttpEntity<String> onAction(Map<String, String> params, HttpEntity<String> postEntity, ServiceResponse response) {
        // The default result is the original entity, returned whenever the rewrite does not
        // complete.
        HttpEntity<String> responseEntity = postEntity;
        if (postEntity != null && postEntity.hasBody()) {

            String body = postEntity.getBody();

            // A null response or null data throws on toString; the catch logs the message, and the
            // original entity is returned.
            try {
                //返回结果转换
                String opgId = response.getData().toString();
                //请求参数
                JSONObject paramsObj = JSON.parseObject(body);

                boolean successful = true;
                // isBlank rejects empty and whitespace-only ids; a null id never gets here because
                // toString would already have thrown.
                if (StringUtils.isBlank(opgId)) {
                    logger.error(getClass().getSimpleName() + "--->Return data is null");
                    successful = false;
                }

                if (successful) {
                    if (paramsObj == null) {
                        logger.error(getClass().getSimpleName() + "--->Body data is null");
                        successful = false;
                    } else {
                        // The whole data string becomes the value, so data "123" with body {"x":1}
                        // gives {"x":1,"opgId":"123"}.
                        paramsObj.put("opgId", opgId);//将opgId字段赋值到请求参数中

                        String newBody = JSON.toJSONString(paramsObj);
                        // Headers come from the incoming entity, so only the body changes.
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
