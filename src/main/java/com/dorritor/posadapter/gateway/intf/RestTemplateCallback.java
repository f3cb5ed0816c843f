/*
 * Callback pair that receives a ServiceResponse, one method for success and one for failure.
 */
package com.dorritor.posadapter.gateway.intf;

import com.dorritor.posadapter.gateway.entity.ServiceResponse;

public interface RestTemplateCallback {
    void onSuccessful(ServiceResponse responseEntity);
    void onFailure(ServiceResponse responseEntity);
}
