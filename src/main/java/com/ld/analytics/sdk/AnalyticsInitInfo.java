/*
 * Plain field holder in which every field starts at its default except isReportActive, which
 * starts true.
 */
package com.ld.analytics.sdk;

/**
 * 初始化参数，由接入的app填写后传给 LdAnalyticsSdkMgr.initSdk
 */
public class AnalyticsInitInfo {
    public boolean isAbroad;//是否境外
    public boolean isTest;//是否测试环境
    public boolean isApp;//是否app
    public boolean isReportActive = true;//初始化时是否上报激活事件
    public String gameId;
    public String channelId;
    public String sunChannelId;
}
