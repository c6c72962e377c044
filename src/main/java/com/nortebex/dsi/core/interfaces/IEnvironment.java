package com.nortebex.dsi.core.interfaces;

/**
 * The environment a driver creates; it makes the connections.
 */
public interface IEnvironment
{
}
