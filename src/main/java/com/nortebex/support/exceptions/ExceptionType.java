package com.nortebex.support.exceptions;

/**
 * The kind of exception an ExceptionBuilder or ExceptionConverter makes.
 */
public enum ExceptionType
{
    DEFAULT
}
