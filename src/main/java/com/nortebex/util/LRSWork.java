package com.nortebex.util;

import com.nortebex.support.exceptions.ErrorException;

/**
 * Work on the connection that waits until the large result set being read is finished.
 */
public interface LRSWork
{
    void execute() throws ErrorException;
}
