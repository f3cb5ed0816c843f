package com.dorritor.posadapter.gateway.entity;

/**
 * The caller a failure is reported to: enterprise, user and locale.
 */
public class ServiceSession {
    private long ent_id;
    private long user_id;
    private String locale;

    public void setEnt_id(long ent_id) {
        this.ent_id = ent_id;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
