package com.nortebex.jdbc;

/**
 * A connection as the JDBC layer's classes, such as VerticaCopyStream, take it.
 */
public interface VerticaConnection
{
}
