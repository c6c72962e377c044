package com.nortebex.dataengine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The input streams of one COPY batch, and the row numbers the server rejected from them.
 */
public class VCopyStreamExecutionContexts
{
    private final List<InputStream> m_streams = new ArrayList<>();
    private final List<Long> m_rejects = new ArrayList<>();

    public void addContext(InputStream stream)
    {
        m_streams.add(stream);
    }

    List<InputStream> getStreams()
    {
        return m_streams;
    }

    void addReject(long rowNumber)
    {
        m_rejects.add(rowNumber);
    }

    public long[] getRejects()
    {
        return m_rejects.stream().mapToLong(Long::longValue).toArray();
    }
}
