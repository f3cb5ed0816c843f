/*
 * Wraps a Spring RestTemplate that runs on an Apache HttpComponents request factory, with connect
 * and read timeouts fixed when the instance is built. Callers can send a plain GET, a JSON POST or
 * a URL-encoded form POST, and each returns the response body as a String. Every call on an
 * instance reuses the same factory and template.
 */
package com.dorritor.posadapter.gateway.component;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RestBootstrap {
	
	private static Logger logger = LoggerFactory.getLogger(RestBootstrap.class);
	
	public HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return httpRequestFactory;
	}
	/**
	 * Built when the field is initialised, so it already exists when the constructor sets its
	 * timeouts. The getter hands out this same instance, so changes made through it affect the
	 * template.
	 */
	private HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
	private RestTemplate restTemplate;
	/**
	 * @param connectTimeout
	 * @param readTimeout
	 */
	public RestBootstrap(int connectTimeout, int readTimeout) {
		httpRequestFactory.setConnectTimeout(connectTimeout);
		httpRequestFactory.setReadTimeout(readTimeout);
		// The template keeps this factory, so the two timeouts apply to every request it sends.
		restTemplate = new RestTemplate(httpRequestFactory);
	}
	
	public String get(String url) {
		logger.info("......... ping url ="+url);
		// Failures are not caught here: connection errors, timeouts and error statuses are thrown
		// to the caller, which can treat an exception as "unreachable".
		return  restTemplate.getForObject(url, String.class);
	}
	
	/**
	 * @param url
	 * @param obj body object serialized as JSON; null is sent as "{}"
	 * @return
	 */
	public String postJson(String url, Object obj) {
		HttpHeaders headers = new HttpHeaders();
		MediaType type =MediaType.parseMediaType("application/json; charset=UTF-8");
		headers.setContentType(type);
		headers.add("Accept", MediaType.APPLICATION_JSON.toString());
		String body = null;
		if (obj == null){
			body = "{}";
		} 
		else{
			// fastjson serialises the object. The body is always a JSON string, sent with an
			// explicit UTF-8 content type.
			body = JSON.toJSONString(obj);
		}
		HttpEntity<String> jsonEntity = new HttpEntity<String>(body, headers);
		return restTemplate.postForObject(url, jsonEntity, String.class);
	}
    public String postForm(String url, Map<String, String> map) {
    	
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);        
        MultiValueMap<String, String> formEntity = new LinkedMultiValueMap<String, String>();
        // Each map entry becomes exactly one form field. The map must not be null.
        for(Map.Entry<String, String> me : map.entrySet()) {
        	formEntity.add(me.getKey(),me.getValue());
        }
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(formEntity, headers);
        // exchange returns the full ResponseEntity, but only its body is passed back, and that
        // body may be null.
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        return response.getBody();
    }
}
