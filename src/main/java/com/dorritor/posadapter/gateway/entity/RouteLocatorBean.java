package com.dorritor.posadapter.gateway.entity;

/**
 * One row of classifylocator: a route's code, path and its local, remote and market URLs.
 * marketTag "1" marks a route that a large shop sends to its own front machine.
 */
public class RouteLocatorBean {
    String code;
    String path;
    String localURL;
    String remoteURL;
    String marketURL;
    String marketTag;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLocalURL() {
        return localURL;
    }

    public void setLocalURL(String localURL) {
        this.localURL = localURL;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public String getMarketURL() {
        return marketURL;
    }

    public void setMarketURL(String marketURL) {
        this.marketURL = marketURL;
    }

    public String getMarketTag() {
        return marketTag;
    }

    public void setMarketTag(String marketTag) {
        this.marketTag = marketTag;
    }
}
