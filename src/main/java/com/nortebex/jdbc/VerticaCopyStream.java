/*
 * Streams client input into a COPY statement that reads from STDIN, and collects rejected-row
 * values and a final row count. The constructor rewrites the SQL once. start prepares an executor
 * on a new data engine and runs any pending streams; execute sends the queued streams and then
 * drops them, and addStream queues more. finish sends what is still queued, ends the copy on the
 * connection and clears the executor so start can run again. A non-null m_executor marks a copy in
 * progress, and m_inputs holds only streams not yet sent.
 */
package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.core.VDriver;
import com.nortebex.dataengine.VCopyStreamExecutionContexts;
import com.nortebex.dataengine.VDataEngine;
import com.nortebex.dataengine.VQueryExecutor;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.localization.VMessageKey;
import com.nortebex.parser.Token;
import com.nortebex.parser.Tokenizer;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VerticaCopyStream
{
  private final String m_copySql;
  /**
   * Null until start prepares the COPY, and null again after finish; start refuses to run while it
   * is set and finish refuses to run while it is null.
   */
  private VQueryExecutor m_executor;
  private final VConnection m_conn;
  private final List<InputStream> m_inputs;
  /**
   * Holds the values from the latest execute call only, because execute and start each clear it
   * first.
   */
  private final ArrayList<Long> m_rejects;
  private long m_rowCount;

  public VerticaCopyStream(VerticaConnection connection, String sql)
    throws SQLException
  {
    this(connection, sql, new ArrayList<>());
  }

  public VerticaCopyStream(VerticaConnection connection, String sql, InputStream stream)
    throws SQLException
  {
    this(connection, sql, new ArrayList<>());
    this.m_inputs.add(stream);
  }

  public VerticaCopyStream(VerticaConnection connection, String sql, List<InputStream> streams)
    throws SQLException
  {
    this.m_conn = ((VerticaConnectionImpl)connection).getInternalConnection();
    this.m_copySql = checkAndRewriteCopy(sql);
    this.m_executor = null;
    this.m_inputs = new ArrayList<>();
    this.m_rejects = new ArrayList<>();
    Iterator<InputStream> iterator = streams.iterator();

    while (iterator.hasNext()) {
      InputStream stream = iterator.next();
      this.m_inputs.add(stream);
    }
  }

  public void start()
    throws SQLException
  {
    if (this.m_executor != null)
    {
      throw new SQLException(this.m_conn.getMessageSource().loadMessage(this.m_conn.getLocale(), VDriver.V_COMPONENT_ID, VMessageKey.ERROR_COPY_IN_PROGRESS.toString()));
    }try
    {
      // Row count and rejects are reset so a copy begun after an earlier finish reports only its
      // own results.
      this.m_rowCount = 0L;
      this.m_rejects.clear();
      VDataEngine engine = this.m_conn.createStatement().createDataEngine();

      engine.setDirectExecute();
      // The prepared executor is run at once by execute, which sends any streams given to the
      // constructor or queued with addStream before start.
      this.m_executor = engine.prepare(this.m_copySql);

      execute();
    } catch (ErrorException e) {
      throw ExceptionConverter.toSQLException(e, this.m_conn.getWarningListener());
    }
  }

  public void execute()
    throws SQLException
  {
    try
    {
      // Without an executor, start prepares one and calls back into this method, so a first call
      // to execute acts like start.
      if (this.m_executor == null) {
        start();
      }
      else {
        this.m_rejects.clear();
        if (this.m_inputs.size() > 0) {
          if (this.m_conn.isAutoCommitEnabled()) {
            LogUtilities.logWarning("Executing COPY operation with autocommit enabled. Any new streams added to this VerticaCopyStream will be copied in a separate transaction.", this.m_conn.getConnectionLog());
          }

          // Each queued stream becomes one context and all are sent in a single executor call;
          // rejects are read from those contexts afterwards.
          VCopyStreamExecutionContexts contexts = new VCopyStreamExecutionContexts();
          Iterator<InputStream> iterator = this.m_inputs.iterator();
          while (iterator.hasNext()) {
            InputStream stream = iterator.next();
            contexts.addContext(stream);
          }

          this.m_executor.execute(contexts, this.m_conn.getWarningListener());

          long[] rejects = contexts.getRejects();
          this.m_rejects.ensureCapacity(rejects.length);
          for (long reject : rejects)
            this.m_rejects.add(reject);
        }
      }
    }
    catch (ErrorException e)
    {
      throw ExceptionConverter.toSQLException(e, this.m_conn.getWarningListener());
    } finally {
      // Queued streams are dropped whether or not sending succeeded, so a later execute or finish
      // does not send them again.
      this.m_inputs.clear();
    }
  }

  public void addStream(InputStream stream) throws SQLException
  {
    this.m_inputs.add(stream);
  }

  public long finish() throws SQLException
  {
    ensureCopyStarted();
    try
    {
      // Streams queued since the last execute are sent before the copy is ended.
      if (!this.m_inputs.isEmpty()) {
        execute();
      }

      synchronized (this.m_conn) {
        this.m_conn.endCurrentCopy();
      }
    }
    catch (ErrorException e) {
      throw ExceptionConverter.toSQLException(e, this.m_conn.getWarningListener());
    } finally {
      // Runs even when ending the copy fails, so the row count is still captured and the object
      // returns to the not-started state that start requires.
      this.m_rowCount = this.m_executor.getCopyRowCount();
      this.m_executor = null;
    }
    return this.m_rowCount;
  }

  public List<Long> getRejects()
  {
    // Returns the internal list itself, so its contents change on the next execute or start.
    return this.m_rejects;
  }

  public long getRowCount()
  {
    return this.m_rowCount;
  }

  private String checkAndRewriteCopy(String sql) throws SQLException {
    // The extra 21 characters cover the two insertions this method can make: "local " (6) and
    // "returnrejected " (15).
    StringBuilder builder = new StringBuilder(sql.length() + 21);

    Tokenizer tokenizer = new Tokenizer(sql, this.m_conn.useStandardConformingStrings());

    try
    {
      boolean hasLocal = false; boolean hasFrom = false; boolean afterFrom = false;
      boolean hasCopy = false; boolean hasStdin = false; boolean hasReturnRejected = false;
      boolean hasRejectedClause = false;
      // Example: "COPY t FROM STDIN;" yields COPY, t, FROM, STDIN and ;, is rebuilt as "COPY t
      // FROM local STDIN", and then gets " returnrejected" appended.
      while (tokenizer.hasNext()) {
        Token token = tokenizer.next();

        // A FROM that is not followed by LOCAL gets LOCAL inserted after it
        if ((afterFrom) && 
          (!token.equals(Token.LOCAL)))
        {
          builder.append(Token.LOCAL.toStringWithDelimiter());
          hasLocal = true;
        }

        // RETURNREJECTED is placed in front of NO COMMIT
        if ((!hasReturnRejected) && (!hasRejectedClause) && (token.equals(Token.NO)) && 
          (Token.COMMIT.equals(tokenizer.peek())))
        {
          builder.append(Token.RETURNREJECTED.toStringWithDelimiter());
          hasReturnRejected = true;
        }

        // Semicolons are dropped so that text appended at the end stays inside the statement.
        if (!token.equals(Token.SEMICOLON)) {
          builder.append(token.toStringWithDelimiter());
        }

        // Matching ignores case and delimiters, so FROM and from both match; a quoted word does
        // not, since its quotes are part of the compared text.
        afterFrom = token.equals(Token.FROM);
        hasFrom |= afterFrom;
        hasCopy |= token.equals(Token.COPY);
        hasStdin |= token.equals(Token.STDIN);
        hasLocal |= token.equals(Token.LOCAL);
        hasReturnRejected |= token.equals(Token.RETURNREJECTED);
        hasRejectedClause |= (token.equals(Token.REJECTED)) || (token.equals(Token.EXCEPTIONS));
      }

      // After this append, the check below can fail on the rejected clause only when both kinds
      // are present.
      if ((!hasReturnRejected) && (!hasRejectedClause)) {
        builder.append(" ");
        builder.append(Token.RETURNREJECTED.toString());
        hasReturnRejected = true;
      }

      // Exactly one of RETURNREJECTED or a REJECTED/EXCEPTIONS clause must be present
      if ((!hasCopy) || (!hasFrom) || (!hasLocal) || (!hasStdin) || ((!hasReturnRejected) || (hasRejectedClause)) && ((hasReturnRejected) || (!hasRejectedClause)))
      {
        throw new ErrorException(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, VDriver.V_COMPONENT_ID, VMessageKey.ERROR_INVALID_COPY_STMT.toString(), new String[] { sql });
      }
    }
    catch (ErrorException e)
    {
      throw ExceptionConverter.toSQLException(e, this.m_conn.getWarningListener());
    }

    return builder.toString();
  }

  private void ensureCopyStarted() throws SQLException {
    if (this.m_executor == null)
      throw new SQLException(this.m_conn.getMessageSource().loadMessage(this.m_conn.getLocale(), VDriver.V_COMPONENT_ID, VMessageKey.ERROR_COPY_NOT_STARTED.toString()));
  }
}
