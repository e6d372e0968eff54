/*
 * Plain holder for one route entry: the network, its mask as a string, a prefix length and an away
 * value.
 */
package com.lanvaro.vpn.core.model;

public class RouteModel {

    /**
     * The prefix length and the mask string are set independently; nothing here keeps them
     * consistent.
     */
    private int    prefixLength; // 掩码长度
    private String mask;        // 子网掩码
    private String route;       // 要路由的网络
    private long away;
    public String getMask() {
        return mask;
    }
    public void setMask(String mask) {
        this.mask = mask;
    }
    public String getRoute() {
        return route;
    }
    public void setRoute(String route) {
        this.route = route;
    }
    public int getPrefixLength() {
        return prefixLength;
    }
    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }
    public long getAway() {
        return away;
    }
    public void setAway(long away) {
        this.away = away;
    }


}
