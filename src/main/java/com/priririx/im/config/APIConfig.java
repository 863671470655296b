package com.priririx.im.config;

/**
 * Member API addresses. The base URL is a setting: the system property "priririx.api.base_url"
 * (runs and tests point it at the server they start); without it the placeholder below is used.
 * Friend grants may live on their own service, "priririx.api.friend_grant_base_url", which falls
 * back to the same base.
 */
public class APIConfig {
    private static final String DEFAULT_BASE_URL = "https://api.priririx.example";

    public static String getApiUrl(String path) {
        return trimSlash(System.getProperty("priririx.api.base_url", DEFAULT_BASE_URL)) + path;
    }

    public static String getFriendGrantApiUrl(String path) {
        String base = System.getProperty("priririx.api.friend_grant_base_url");
        return base == null ? getApiUrl(path) : trimSlash(base) + path;
    }

    private static String trimSlash(String base) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
