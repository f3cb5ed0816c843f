/*
 * Rewrites the outgoing request JSON from the ServiceResponse data. It sets ph_key1 and clearTime
 * from the top level of the data, and payindetail from its requstParam object. It returns a new
 * entity with the original headers, or the original entity on any failed check or exception.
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
 * 暂存单纯POS缴款
 */
@Component
public class RouteFilterTemporaryPay implements RoutePluginService {
    private static final Logger logger = LoggerFactory.getLogger(RouteFilterTemporaryPay.class);

    @Override
    public HttpEntity<String> onAction(Map<String, String> params, HttpEntity<String> postEntity, ServiceResponse response) {
        // The default result is the original entity.
        HttpEntity<String> responseEntity = postEntity;
        if (postEntity != null && postEntity.hasBody()) {

            String body = postEntity.getBody();

            try {
                //返回结果转换
                JSONObject returnObj = JSON.parseObject(response.getData().toString());
                //请求参数数据
                JSONObject paramsObj = JSON.parseObject(body);

                boolean successful = true;
                // Which checks run depends on requstParam: when it is present, only its three keys
                // are checked; clearTime is checked only when requstParam is absent.
                if (returnObj == null){
                    logger.error(getClass().getSimpleName() + "--->Return data is null");
                    successful = false;
                }else if (returnObj.getJSONObject("requstParam")!=null){

                    JSONObject requstParam = returnObj.getJSONObject("requstParam");
                    // All three of ph_key, payinhead and payindetail must be present inside
                    // requstParam, or nothing is changed.
                    if(!requstParam.containsKey("ph_key")||!requstParam.containsKey("payinhead")||!requstParam.containsKey("payindetail")){
                        logger.error(getClass().getSimpleName() + "--->ph_key、payinhead、payindetail其中有1个为空");
                        successful = false;
                    }

                }else if(!returnObj.containsKey("clearTime")){
                    // This branch runs only when requstParam is missing or null.
                    logger.error(getClass().getSimpleName() + "--->clearTime is null");
                    successful=false;
                }

                if (successful) {
                    if (paramsObj == null) {
                        logger.error(getClass().getSimpleName() + "--->Body data is null");
                        successful = false;
                    } else {
                        // This reads the top-level ph_key1, not requstParam.ph_key. If ph_key1 is
                        // missing, null is stored, and JSON.toJSONString leaves null fields out by
                        // default.
                        paramsObj.put("ph_key1",returnObj.getString("ph_key1"));//将ph_key1赋值到请求参数勋中ph_key1字段
                        // When requstParam passed the checks, clearTime was never checked and may
                        // likewise be null.
                        paramsObj.put("clearTime",returnObj.getString("clearTime"));//将clearTime字段赋值到请求参数勋中
                        //将payindetail数组赋值到请求参数
                        JSONObject requstParam = returnObj.getJSONObject("requstParam");
                        // Without requstParam, the body gets no payindetail and keeps only ph_key1
                        // and clearTime.
                        if (requstParam != null) {
                            // Example: data
                            // {"ph_key1":"P","clearTime":"T","requstParam":{"ph_key":"K","payinhead":{},"payindetail":["D"]}}
                            // with body {"n":1} gives
                            // {"n":1,"ph_key1":"P","clearTime":"T","payindetail":["D"]}.
                            paramsObj.put("payindetail",requstParam.get("payindetail"));
                        }

                        String newBody = JSON.toJSONString(paramsObj);
                        responseEntity = new HttpEntity<>(newBody, postEntity.getHeaders());

                        logger.info(String.format(getClass().getSimpleName() + "--->(%1$s,%2$s,%3$s)--->%4$s",
                                JSON.toJSONString(params), body, JSON.toJSONString(response), newBody));
                    }
                }
            } catch (Exception e) {
                // On an exception the original entity is returned, and only the message is logged.
                logger.error(getClass().getSimpleName() + "--->Exception:" + e.getMessage());
            }
        }
        return responseEntity;
    }
}
