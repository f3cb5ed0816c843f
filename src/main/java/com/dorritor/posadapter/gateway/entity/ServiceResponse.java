package com.dorritor.posadapter.gateway.entity;

import java.text.MessageFormat;

/**
 * A backend's reply, {"returncode":"0","data":{...}}, and the replies the gateway builds itself.
 * returncode "0" is success.
 */
public class ServiceResponse {
    private String returncode;
    private Object data;

    /**
     * A failure whose data is the message with its {0}, {1} ... placeholders filled from args.
     * The session may be null.
     */
    public static ServiceResponse buildFailure(ServiceSession session, String code, String message, Object... args) {
        ServiceResponse response = new ServiceResponse();
        response.setReturncode(code);
        response.setData(MessageFormat.format(message, args));
        return response;
    }

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
