package com.nortebex.support;

/**
 * The levels a logger writes at, from none to the most detail.
 */
public enum LogLevel
{
    OFF, ERROR, WARNING, INFO, DEBUG, TRACE
}
