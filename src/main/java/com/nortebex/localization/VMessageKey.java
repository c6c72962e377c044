package com.nortebex.localization;

/**
 * The keys of the driver's messages in com.nortebex.localization.messages.
 */
public enum VMessageKey
{
    ERROR_EMPTY_QUERY_NOT_SUPPORTED,
    ERROR_PREPARED_COPY_NOT_SUPPORTED,
    ERROR_COPY_IN_PROGRESS,
    ERROR_COPY_NOT_STARTED,
    ERROR_INVALID_COPY_STMT,
    ERROR_UNCLOSED_QUOTE,
    ERROR_SERVER,
    ERROR_COMMUNICATION,
    ERROR_PROTOCOL,
    ERROR_COPY_STREAM,
    ERROR_GSS
}
