/*
 * Checks how FilterProperties.init turns the configured plugins into a map from service code to
 * service name.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;

import com.dorritor.posadapter.gateway.filter.FilterProperties;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class FilterPropertiesTest {

    private static FilterProperties.ZuulPlugin plugin(String serviceCode, String serviceName) {
        FilterProperties.ZuulPlugin plugin = new FilterProperties.ZuulPlugin();
        plugin.setServiceCode(serviceCode);
        plugin.setServiceName(serviceName);
        return plugin;
    }

    @Test
    public void initSkipsBlankEntriesTrimsAndKeepsTheLastRepeat() {
        Map<String, FilterProperties.ZuulPlugin> plugins = new LinkedHashMap<>();
        // Codes and names are trimmed and an entry with a blank name is dropped. The LinkedHashMap
        // keeps put order, so the later saleAgain entry replaces sale's name for pos.sale.save.
        plugins.put("sale", plugin(" pos.sale.save ", " routeFilterSalePlugin "));
        plugins.put("noName", plugin("pos.return.save", " "));
        plugins.put("saleAgain", plugin("pos.sale.save", "routeFilterReprint"));
        FilterProperties properties = new FilterProperties();
        properties.setPlugins(plugins);

        properties.init();

        assertEquals(Collections.singletonMap("pos.sale.save", "routeFilterReprint"), properties.getPluginMap());
    }
}
