package com.nortebex.dsi.utilities;

/**
 * The keys of the DSI framework's messages.
 */
public enum DSIMessageKey
{
    GENERATED_TOKEN_LENGTH,
    SERVER_NAME_RETURNED_BY_GSS,
    INCORRECT_TYPE,
    NUMERIC_OVERFLOW,
    INVALID_CONVERSION
}
