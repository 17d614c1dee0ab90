package com.valrenex.gps.utils;

/**
 * Define possible log scopes for each major functionality or module.
 * It helps organize logs better.
 */
public final class LogScope
{
    /**
     * Log scope for self-registration messages.
     */
    public static final String REGISTRATION = "Self Reg";

    private LogScope() {}
}
