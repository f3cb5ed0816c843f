/*
 * Mutable bean that adds per-method routing fields to RouteLocatorBean: a method name, a priority
 * code, an entry point, two timeouts, a customer-order string and a mode flag, each with a plain
 * getter and setter.
 */
package com.dorritor.posadapter.gateway.entity;

public class RouteMethodBean extends RouteLocatorBean {
    /**
     * The fields have no access modifier, so classes in the same package can read and write them
     * directly without the setters.
     */
    String methodName;
    Integer firstPriority;
    Integer entryPoint;
    /**
     * Every numeric field is a boxed Integer, so an unset timeout, priority or flag is null rather
     * than zero, and code that unboxes one must check for null first.
     */
    Integer connectTimeout;
    Integer readTimeout;
    String orderCustomer;//带客订单号
    Integer posModeFlag;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Integer getFirstPriority() {
        return firstPriority;
    }

    public void setFirstPriority(Integer firstPriority) {
        this.firstPriority = firstPriority;
    }

    public Integer getEntryPoint() {
        return entryPoint;
    }

    public void setEntryPoint(Integer entryPoint) {
        this.entryPoint = entryPoint;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getOrderCustomer() {
        return orderCustomer;
    }

    public void setOrderCustomer(String orderCustomer) {
        this.orderCustomer = orderCustomer;
    }

    public Integer getPosModeFlag() {
        return posModeFlag;
    }

    public void setPosModeFlag(Integer posModeFlag) {
        this.posModeFlag = posModeFlag;
    }
}
