/*
 * Holds the address and country code that the IP lookup returned for this device; both are fixed
 * at construction.
 */
package com.free.allconnect.bean;

public class IPBean {

    private final String ip;
    private final String country;

    public IPBean(String ip, String country) {
        this.ip = ip;
        this.country = country;
    }

    public String getIp() {
        return ip;
    }

    public String getCountry() {
        return country;
    }
}
