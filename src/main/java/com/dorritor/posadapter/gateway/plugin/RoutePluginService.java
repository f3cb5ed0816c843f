/*
 * Single-method contract for request plugins: given the params map, the outgoing entity and a
 * ServiceResponse, return the entity to send.
 */
package com.dorritor.posadapter.gateway.plugin;

import com.dorritor.posadapter.gateway.entity.ServiceResponse;

import java.util.Map;

import org.springframework.http.HttpEntity;

public interface RoutePluginService {
    HttpEntity<String> onAction(Map<String, String> params, HttpEntity<String> postEntity, ServiceResponse response);
}
