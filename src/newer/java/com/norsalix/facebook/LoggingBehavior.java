package com.norsalix.facebook;

/**
 * Specifies types of log entries that should be produced.
 */
public enum LoggingBehavior {
    /**
     * INSIGHTS below is an alias, not a seventh value: it is the same object as APP_EVENTS, so
     * enabling either one enables both.
     */
    REQUESTS,

    /**
     * When set, access tokens will be included in logs.
     */
    INCLUDE_ACCESS_TOKENS,

    /**
     * When set, all requests that have a raw response body that is JSON will include the
     * response body in the log.
     */
    INCLUDE_RAW_RESPONSES,

    /**
     * This will allow log messages for cache operations, such as hits, misses and other caching
     * messages.
     */
    CACHE,

    /**
     * This will cause App Events to be logged and will help with debugging app events.
     */
    APP_EVENTS,

    /**
     * Outputs developer errors.
     */
    DEVELOPER_ERRORS;

    /**
     * @deprecated Use {@link #APP_EVENTS}
     */
    @Deprecated
    public static final LoggingBehavior INSIGHTS = APP_EVENTS;

}
