package com.nortebex.support;

/**
 * Receives the warnings that the server sends while a connection works.
 */
public interface IWarningListener
{
    void postWarning(String warning);
}
