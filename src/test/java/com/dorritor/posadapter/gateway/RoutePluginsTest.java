/*
 * Runs each route plugin's `onAction` on a small request body and a faked `ServiceResponse`, and
 * checks which response fields end up in the forwarded body. The `rewrite` helper builds the
 * response, calls the plugin, and tells a rewritten body apart from the entity passed back by
 * identity. One test covers the field each plugin copies. The others cover a missing field, null
 * data or a null body, all of which must return the original entity.
 */
package com.dorritor.posadapter.gateway;

import static org.junit.Assert.assertEquals;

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

public class RoutePluginsTest {
    /**
     * Array order matters: the tests pick plugins by index, from 0 for insert-cash to 5 for
     * temporary-pay.
     */
    private static final RoutePluginService[] PLUGINS = { new RouteFilterInsertCash(), new RouteFilterReprint(),
            new RouteFilterReturnPlugin(), new RouteFilterSalePlugin(), new RouteFilterTailPaymentPlugin(), new RouteFilterTemporaryPay() };

    /** The rewritten body, or "unchanged" when the plugin handed the entity on as it came. */
    private static Object rewrite(RoutePluginService plugin, String data, String body) {
        ServiceResponse response = new ServiceResponse();
        // JSON-looking data is parsed into an object. Anything else stays a string, as the reprint
        // plugin expects, and the null check keeps `startsWith` from failing on null data.
        response.setData(data != null && data.startsWith("{") ? JSON.parseObject(data) : data);
        HttpEntity<String> entity = new HttpEntity<>(body);
        HttpEntity<String> result = plugin.onAction(new HashMap<>(), entity, response);
        // The identity comparison is what detects "no change", so an equal but newly built entity
        // would still count as rewritten.
        return result == entity ? "unchanged" : JSON.parseObject(result.getBody());
    }

    @Test
    public void eachPluginCopiesTheFirstAnswerIntoTheBody() {
        // Insert-cash copies `ph_key` into `ph_key1`, keeps `clearTime`, and lifts
        // `syjprecashtemplate` out of `requstParam` to the top level.
        assertEquals(JSON.parseObject("{x:1,ph_key1:'P1',clearTime:'T1',syjprecashtemplate:'TPL'}"),
                rewrite(PLUGINS[0], "{ph_key:'P1',clearTime:'T1',requstParam:{syjprecashtemplate:'TPL'}}", "{x:1}"));
        // The reprint plugin takes the whole data string as `opgId`.
        assertEquals(JSON.parseObject("{x:1,opgId:'OPG1'}"), rewrite(PLUGINS[1], "OPG1", "{x:1}"));
        assertEquals(JSON.parseObject("{returnOrder:{id:1,returnSheetNo:'R9'}}"),
                rewrite(PLUGINS[2], "{returnSheetNo:'R9'}", "{returnOrder:{id:1}}"));
        assertEquals(JSON.parseObject("{data:{orders:{id:2,sheetNo:'S1'}}}"), rewrite(PLUGINS[3], "{sheetNo:'S1'}", "{data:{orders:{id:2}}}"));
        assertEquals(JSON.parseObject("{x:1,tailPayNo:'T9'}"), rewrite(PLUGINS[4], "{tailPayNo:'T9'}", "{x:1}"));
        // Temporary-pay lifts only `payindetail` from `requstParam`; `ph_key` and `payinhead` are
        // not copied.
        assertEquals(JSON.parseObject("{x:1,ph_key1:'P1',clearTime:'T1',payindetail:[1]}"),
                rewrite(PLUGINS[5], "{ph_key1:'P1',clearTime:'T1',requstParam:{ph_key:'K',payinhead:{},payindetail:[1]}}", "{x:1}"));
        // Without `requstParam` the two top-level fields are still copied, so the body changes.
        assertEquals("no requstParam", JSON.parseObject("{x:1,ph_key1:'P1',clearTime:'T1'}"), rewrite(PLUGINS[5], "{ph_key1:'P1',clearTime:'T1'}", "{x:1}"));
    }

    @Test
    public void aMissingKeyLeavesTheBodyAsItCame() {
        // Each case removes or renames the one field its plugin needs. Examples are `clearTime`
        // here, blank data for reprint, a null `returnOrder`, `order` instead of `orders`, and
        // `payNo` instead of `tailPayNo`.
        assertEquals("unchanged", rewrite(PLUGINS[0], "{ph_key:'P1',requstParam:{}}", "{x:1}"));
        assertEquals("unchanged", rewrite(PLUGINS[1], " ", "{x:1}"));
        assertEquals("unchanged", rewrite(PLUGINS[2], "{returnSheetNo:'R9'}", "{returnOrder:null}"));
        assertEquals("unchanged", rewrite(PLUGINS[3], "{sheetNo:'S1'}", "{data:{order:{id:2}}}"));
        assertEquals("unchanged", rewrite(PLUGINS[4], "{payNo:'T9'}", "{x:1}"));
        assertEquals("unchanged", rewrite(PLUGINS[5], "{requstParam:{ph_key:'K',payinhead:{}}}", "{x:1}"));
        // `ph_key1` alone is not enough for temporary-pay, because `clearTime` is missing.
        assertEquals("unchanged", rewrite(PLUGINS[5], "{ph_key1:'P1'}", "{x:1}"));
    }

    @Test
    public void nullDataOrNoBodyLeavesTheEntityAsItCame() {
        for (RoutePluginService plugin : PLUGINS) {
            assertEquals(plugin.getClass().getSimpleName(), "unchanged", rewrite(plugin, null, "{x:1}"));
            // `{}` parses to a non-null object, so this line isolates the null-body case from the
            // null-data one above it.
            assertEquals(plugin.getClass().getSimpleName(), "unchanged", rewrite(plugin, "{}", null));
        }
    }
}
