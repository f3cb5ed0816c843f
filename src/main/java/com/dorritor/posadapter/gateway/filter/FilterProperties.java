/*
 * Spring binds the properties under the "dispatch" prefix into the plugins map. After binding,
 * init turns that map into pluginMap, which maps each trimmed service code to its trimmed service
 * name. Entries that lack either value are skipped.
 */
package com.dorritor.posadapter.gateway.filter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@EnableConfigurationProperties
@ConfigurationProperties("dispatch")
public class FilterProperties {
	/**
	 * LinkedHashMap keeps the bound entries in configuration order, and init walks them in that
	 * order.
	 */
	private Map<String, ZuulPlugin> plugins = new LinkedHashMap<>();
	/**
	 * There is no setter, so only init fills this map.
	 */
	private Map<String, String> pluginMap = new HashMap<>();
	
	public Map<String, ZuulPlugin> getPlugins() {
		return plugins;
	}

	public void setPlugins(Map<String, ZuulPlugin> plugins) {
		this.plugins = plugins;
	}

	public Map<String, String> getPluginMap() {
		return pluginMap;
	}

	public static class ZuulPlugin {
		private String serviceCode;
		private String serviceName;

		public String getServiceCode() {
			return serviceCode;
		}

		public void setServiceCode(String serviceCode) {
			this.serviceCode = serviceCode;
		}

		public String getServiceName() {
			return serviceName;
		}

		public void setServiceName(String serviceName) {
			this.serviceName = serviceName;
		}
	}
	
	/**
	 * Runs once after Spring has bound the properties; pluginMap stays empty until then.
	 */
	@PostConstruct
	public void init(){
		for (Map.Entry<String, ZuulPlugin> entry : plugins.entrySet()) {
			ZuulPlugin value = entry.getValue();
			// hasText rejects null, empty and whitespace-only values, so an entry with a code but
			// a blank name never reaches pluginMap.
			if(StringUtils.hasText(value.getServiceCode()) && StringUtils.hasText(value.getServiceName())){
				String keyCode = value.getServiceCode().trim();
				String keyValue = value.getServiceName().trim();
				// Codes that match after trimming collide: " A " and "A" both use key "A", and the
				// later entry in iteration order wins.
				pluginMap.put(keyCode,keyValue);
				// Each accepted pair is printed to standard output, not to a logger.
				System.out.println(String.format("%1$s ===> %2$s",keyCode,keyValue));
			}
		}
	}
}
