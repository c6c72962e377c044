package com.nortebex.exceptions;

/**
 * The keys of the JDBC layer's messages.
 */
public enum JDBCMessageKey
{
    LICENSE_FILE_CORRUPTED,
    LICENSE_READ_ERROR,
    LICENSE_NOT_BEGUN,
    LICENSE_EXPIRED
}
