/*
 * Holds the parsed config as a list of entries, each an event key with its attribute names.
 */
package com.ld.analytics.sdk.bean;

import java.util.List;

/**
 * 配置接口 /collection/config 的返回
 */
public class ConfigBean {
    public List<DataBean> data;

    public static class DataBean {
        public String eventKey;
        public List<String> eventAttributes;
    }
}
