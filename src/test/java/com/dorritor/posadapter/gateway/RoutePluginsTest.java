package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSON;
import com.dorritor.posadapter.gateway.entity.ServiceResponse;
import com.dorritor.posadapter.gateway.plugin.RouteFilterInsertCash;
import com.dorritor.posadapter.gateway.plugin.RouteFilterReprint;
import com.dorritor.posadapter.gateway.plugin.RouteFilterReturnPlugin;
import com.dorritor.posadapter.gateway.plugin.RouteFilterSalePlugin;
import com.dorritor.posadapter.gateway.plugin.RouteFilterTailPaymentPlugin;
import com.dorritor.posadapter.gateway.plugin.RouteFilterTemporaryPay;
import com.dorritor.posadapter.gateway.plugin.RoutePluginService;

import java.util.HashMap;

import org.junit.Test;
import org.springframework.http.HttpEntity;

/**
 * Each plugin's rewrite of the second call's body from the first call's data, and its refusals,
 * which hand the body on unchanged.
 */
public class RoutePluginsTest {
    private static final RoutePluginService[] PLUGINS = { new RouteFilterInsertCash(), new RouteFilterReprint(),
            new RouteFilterReturnPlugin(), new RouteFilterSalePlugin(), new RouteFilterTailPaymentPlugin(), new RouteFilterTemporaryPay() };

    private static HttpEntity<String> onAction(RoutePluginService plugin, Object data, HttpEntity<String> entity) {
        ServiceResponse response = new ServiceResponse();
        response.setReturncode("0");
        response.setData(data);
        return plugin.onAction(new HashMap<>(), entity, response);
    }

    /** The rewritten body, or "unchanged" when the plugin handed the entity on as it came. */
    private static Object rewrite(RoutePluginService plugin, String data, String body) {
        HttpEntity<String> entity = new HttpEntity<>(body);
        HttpEntity<String> result = onAction(plugin, data.startsWith("{") ? JSON.parseObject(data) : data, entity);
        return result == entity ? "unchanged" : JSON.parseObject(result.getBody());
    }

    @Test
    public void nullDataOrNoBodyLeavesTheEntityAsItCame() {
        for (RoutePluginService plugin : PLUGINS) {
            HttpEntity<String> entity = new HttpEntity<>("{\"x\":1}");
            assertSame(plugin.getClass().getSimpleName(), entity, onAction(plugin, null, entity));
            HttpEntity<String> noBody = new HttpEntity<>(null);
            assertSame(plugin.getClass().getSimpleName(), noBody, onAction(plugin, JSON.parseObject("{}"), noBody));
        }
    }

    @Test
    public void insertCashCopiesThePendingCashKeys() {
        RoutePluginService plugin = new RouteFilterInsertCash();
        assertEquals(JSON.parseObject("{\"x\":1,\"ph_key1\":\"P1\",\"clearTime\":\"T1\",\"syjprecashtemplate\":\"TPL\"}"),
                rewrite(plugin, "{\"ph_key\":\"P1\",\"clearTime\":\"T1\",\"requstParam\":{\"syjprecashtemplate\":\"TPL\"}}", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, "{\"ph_key\":\"P1\",\"requstParam\":{}}", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, "{\"ph_key\":\"P1\",\"clearTime\":\"T1\"}", "{\"x\":1}"));
    }

    @Test
    public void reprintAddsTheOpgId() {
        RoutePluginService plugin = new RouteFilterReprint();
        assertEquals(JSON.parseObject("{\"x\":1,\"opgId\":\"OPG1\"}"), rewrite(plugin, "OPG1", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, " ", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, "OPG1", ""));
    }

    @Test
    public void returnAddsTheSheetNoToTheReturnOrder() {
        RoutePluginService plugin = new RouteFilterReturnPlugin();
        assertEquals(JSON.parseObject("{\"returnOrder\":{\"id\":1,\"returnSheetNo\":\"R9\"}}"),
                rewrite(plugin, "{\"returnSheetNo\":\"R9\"}", "{\"returnOrder\":{\"id\":1}}"));
        assertEquals("unchanged", rewrite(plugin, "{\"sheetNo\":\"R9\"}", "{\"returnOrder\":{\"id\":1}}"));
        assertEquals("unchanged", rewrite(plugin, "{\"returnSheetNo\":\"R9\"}", "{\"order\":{\"id\":1}}"));
        assertEquals("unchanged", rewrite(plugin, "{\"returnSheetNo\":\"R9\"}", "{\"returnOrder\":null}"));
    }

    @Test
    public void saleAddsTheSheetNoToTheOrders() {
        RoutePluginService plugin = new RouteFilterSalePlugin();
        assertEquals(JSON.parseObject("{\"data\":{\"orders\":{\"id\":2,\"sheetNo\":\"S1\"}}}"),
                rewrite(plugin, "{\"sheetNo\":\"S1\"}", "{\"data\":{\"orders\":{\"id\":2}}}"));
        assertEquals("unchanged", rewrite(plugin, "{\"returnSheetNo\":\"S1\"}", "{\"data\":{\"orders\":{\"id\":2}}}"));
        assertEquals("unchanged", rewrite(plugin, "{\"sheetNo\":\"S1\"}", "{\"orders\":{\"id\":2}}"));
        assertEquals("unchanged", rewrite(plugin, "{\"sheetNo\":\"S1\"}", "{\"data\":{\"order\":{\"id\":2}}}"));
    }

    @Test
    public void tailPaymentAddsTheTailPayNo() {
        RoutePluginService plugin = new RouteFilterTailPaymentPlugin();
        assertEquals(JSON.parseObject("{\"x\":1,\"tailPayNo\":\"T9\"}"), rewrite(plugin, "{\"tailPayNo\":\"T9\"}", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, "{\"payNo\":\"T9\"}", "{\"x\":1}"));
    }

    @Test
    public void temporaryPayCopiesThePayInDetail() {
        RoutePluginService plugin = new RouteFilterTemporaryPay();
        String requstParam = "\"requstParam\":{\"ph_key\":\"K\",\"payinhead\":{},\"payindetail\":[1]}";
        assertEquals(JSON.parseObject("{\"x\":1,\"ph_key1\":\"P1\",\"clearTime\":\"T1\",\"payindetail\":[1]}"),
                rewrite(plugin, "{\"ph_key1\":\"P1\",\"clearTime\":\"T1\"," + requstParam + "}", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, "{\"requstParam\":{\"ph_key\":\"K\",\"payinhead\":{}}}", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, "{\"ph_key1\":\"P1\"}", "{\"x\":1}"));
        assertEquals("unchanged", rewrite(plugin, "{\"clearTime\":\"T1\"}", "{\"x\":1}"));
    }
}
