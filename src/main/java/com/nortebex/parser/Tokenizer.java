/*
 * Splits SQL text into Token objects one at a time using a single cursor over the text. next reads
 * any opening quote and scans to the end of a word, symbol, comment or quoted string. It then
 * skips trailing whitespace and records a one-space delimiter if any was skipped. getCurrentQuote
 * detects opening quotes and matching closing quotes and moves past them, and atEscapeChar lets
 * escaped quote characters through. peek and atOpeningQuote look ahead and then restore the
 * cursor.
 */
package com.nortebex.parser;

import com.nortebex.core.VDriver;
import com.nortebex.localization.VMessageKey;
import com.nortebex.support.exceptions.DiagState;
import com.nortebex.support.exceptions.ErrorException;

public class Tokenizer
{
  private int m_currentPos;
  private String m_statementText;
  private boolean m_useStandardStrings;

  public Tokenizer(String statementText, boolean useStandardStrings)
  {
    this.m_statementText = statementText;
    this.m_useStandardStrings = useStandardStrings;
  }

  public Token next() throws ErrorException {
    // Returns null once the cursor reaches the end of the text.
    if (!hasNext()) return null;

    // For a quoted token the cursor is moved past the opening quote before start is taken, so the
    // token text excludes both quotes.
    Quote quote = getCurrentQuote(null);

    boolean quoted = quote.type != 1;

    int start = this.m_currentPos;
    int end = Integer.MAX_VALUE;
    String delimiter = "";

    while (hasNext()) {
      String closing;
      if (!quoted) {
        if ((start == this.m_currentPos) && (isSpecialChar(currentChar()))) {
          end = ++this.m_currentPos;
          break;
        }
        if (atCommentStart()) {
          // A comment reached mid-word ends the word; the comment itself becomes the next token.
          if (start != this.m_currentPos)
          {
            break;
          }

          // A -- comment ends with its line, a /* comment with */
          String commentEnd = "--".equals(substringFromCurrent(2)) ? "\n" : "*/";
          this.m_currentPos += 2;

          // Skip the comment up to and including its end
          while (hasNext()) {
            closing = substringFromCurrent(commentEnd.length());
            if (commentEnd.equals(closing)) {
              this.m_currentPos += commentEnd.length();
              break;
            }
            this.m_currentPos += 1;
          }

          end = this.m_currentPos > this.m_statementText.length() ? this.m_statementText.length() : this.m_currentPos;

          break;
        }

        boolean atBoundary = (Character.isWhitespace(currentChar())) || (atCommentStart());

        char c = currentChar();

        boolean specialOrQuote = (isSpecialChar(c)) || (atOpeningQuote());

        if ((atBoundary) || (specialOrQuote)) {
          end = this.m_currentPos;
          break;
        }
      } else if (!atEscapeChar(quote))
      {
        Quote closingQuote = getCurrentQuote(quote);

        // getCurrentQuote has already moved past the closing quote. Example: for $ab$ the step
        // back is 2 + 2 = 4 characters, and for ' or " it is 1.
        if (closingQuote.type != 1) {
          // Step back over the closing quote, which for a dollar quote is $tag$
          end = this.m_currentPos - (closingQuote.type != 16 ? 1 : 2 + closingQuote.tag.length());

          break;
        }
      }

      this.m_currentPos += 1;
    }

    // No end found means the text ran out: an open quote is an error, while an unquoted word
    // simply ends with the text.
    if (end == Integer.MAX_VALUE) {
      if (quote.type != 1) {
        throw new ErrorException(DiagState.DIAG_SYNTAX_ERR_OR_ACCESS_VIOLATION, VDriver.V_COMPONENT_ID, VMessageKey.ERROR_UNCLOSED_QUOTE.toString(), new String[] { this.m_statementText });
      }

      end = this.m_currentPos;
    }

    String text = this.m_statementText.substring(start, end);

    // Whitespace at the very end of the text gives no delimiter.
    if ((skipNoise()) && (hasNext())) {
      delimiter = " ";
    }
    return new Token(text, quote, delimiter);
  }

  /**
   * On a match the cursor is left on the second character of the pair; otherwise it is restored.
   * The last character of the text is never an escape.
   */
  public boolean atEscapeChar(Quote quote) {
    char c = currentChar();

    if (this.m_currentPos + 1 == this.m_statementText.length()) {
      return false;
    }
    // Kind 2 accepts '' always, and \\ or \' only without standard strings. Kind 4 always accepts
    // backslash pairs. Kind 32 accepts "" and, without standard strings, backslash pairs. Kinds 8
    // and 16 have no escapes.
    switch (quote.type) {
    case 2:
      if (c == '\'') {
        this.m_currentPos += 1;
        if (currentChar() == '\'') {
          return true;
        }
        this.m_currentPos -= 1;
      } else if ((!this.m_useStandardStrings) && (c == '\\')) {
        this.m_currentPos += 1;
        char next = currentChar();
        if ((next == '\\') || (next == '\'')) {
          return true;
        }
        this.m_currentPos -= 1;
      }
      break;
    case 4:
      if (c == '\\') {
        this.m_currentPos += 1;
        char next = currentChar();
        if ((next == '\\') || (next == '\'')) {
          return true;
        }
        this.m_currentPos -= 1;
      }

      break;
    case 32:
      if (c == '"') {
        this.m_currentPos += 1;
        if (currentChar() == '"') {
          return true;
        }
        this.m_currentPos -= 1;
      } else if ((!this.m_useStandardStrings) && (c == '\\')) {
        this.m_currentPos += 1;
        char next = currentChar();
        if ((next == '\\') || (next == '"')) {
          return true;
        }
        this.m_currentPos -= 1;
      }

      break;
    }

    return false;
  }

  private boolean isSpecialChar(char c) {
    return (c == '?') || (c == '.') || (c == ',') || (c == '(') || (c == ')') || (c == ';') || (c == '\\') || (c == '{') || (c == '}');
  }

  /**
   * An unclosed quote ahead makes peek return null instead of throwing; the cursor is restored
   * either way.
   */
  public Token peek()
  {
    int savedPos = this.m_currentPos;
    Token token = null;
    try {
      if (hasNext())
        token = next();
    } catch (ErrorException e) {
    }
    this.m_currentPos = savedPos;
    return token;
  }

  public boolean hasNext() {
    return this.m_currentPos < this.m_statementText.length();
  }

  private boolean atOpeningQuote()
  {
    int savedPos = this.m_currentPos;
    Quote quote = getCurrentQuote(null);
    this.m_currentPos = savedPos;
    return quote.type != 1;
  }

  private String substringFromCurrent(int length)
  {
    String result;
    // Clips at the end of the text, so the result may be shorter than length.
    if (this.m_currentPos + length < this.m_statementText.length())
      result = this.m_statementText.substring(this.m_currentPos, this.m_currentPos + length);
    else {
      result = this.m_statementText.substring(this.m_currentPos);
    }
    return result;
  }

  private char currentChar()
  {
    return this.m_statementText.charAt(this.m_currentPos);
  }

  /**
   * With openQuote null, detects an opening quote; otherwise tests whether the current character
   * closes openQuote. A found quote moves the cursor past it, while kind 1 means none and leaves
   * the cursor where it started.
   */
  private Quote getCurrentQuote(Quote openQuote) {
    assert (hasNext());
    assert ((openQuote == null) || (openQuote.type != 1));

    boolean opening = openQuote == null;

    Quote result = new Quote();
    result.type = 1;

    char c = currentChar();
    int dollarStart;
    switch (c) {
    case '"':
      if (opening) {
        result.type = 32;
        this.m_currentPos += 1; } else if (openQuote.type == 32) {
        result = openQuote;
        this.m_currentPos += 1; } else {
        assert ((openQuote.type == 2) || (openQuote.type == 16) || (openQuote.type == 4) || (openQuote.type == 8));
      }break;
    case '$':
      // Reads the tag up to the next $. Example: at $tag$body$tag$ the opening gives kind 16 with
      // tag "tag", and a closing match needs that same tag.
      dollarStart = this.m_currentPos;
      this.m_currentPos += 1;
      if (!hasNext()) {
        result.type = 1;
        this.m_currentPos = dollarStart;
      } else {
        String tag = "";
        char tagChar = currentChar();

        while ((hasNext()) && (tagChar != '$')) {
          tag = tag + tagChar;
          this.m_currentPos += 1;
          if (hasNext()) {
            tagChar = currentChar();
          }
        }
        if (opening) {
          if (hasNext()) {
            assert (tagChar == '$');
            result.tag = tag;
            result.type = 16;
            this.m_currentPos += 1;
          } else {
            result.type = 1;
            this.m_currentPos = dollarStart;
          }
        }
        else if (openQuote.type == 16) {
          if ((hasNext()) && (tag.equals(openQuote.tag))) {
            assert (tagChar == '$');
            result.type = 16;
            result.tag = tag;
            this.m_currentPos += 1;
          } else {
            result.type = 1;
            this.m_currentPos = dollarStart;
          }
        }
        else {
          this.m_currentPos = dollarStart;
        }
      }break;
    // An apostrophe inside a double-quoted or dollar-quoted string is plain content and gives kind
    // 1.
    case '\'':
      if (opening) {
        result.type = 2;
        this.m_currentPos += 1; } else if ((openQuote.type == 2) || (openQuote.type == 4) || (openQuote.type == 8)) {
        result = openQuote;
        this.m_currentPos += 1; } else {
        assert ((openQuote.type == 32) || (openQuote.type == 16));
      }break;
    case 'U':
    case 'u':
      // U&' and E' only open quotes, and their full prefix must lie within the text.
      if ((!opening) || (this.m_currentPos + 2 >= this.m_statementText.length()) || (this.m_statementText.charAt(this.m_currentPos + 1) != '&') || (this.m_statementText.charAt(this.m_currentPos + 2) != '\'')) break;
      result.type = 8;
      this.m_currentPos += 3;

      break;
    case 'E':
    case 'e':
      if ((!opening) || (this.m_currentPos + 1 >= this.m_statementText.length()) || (this.m_statementText.charAt(this.m_currentPos + 1) != '\'')) break;
      result.type = 4;
      this.m_currentPos += 2;
    }

    assert ((openQuote == null) || (openQuote.type == result.type) || (result.type == 1));

    return result;
  }

  /**
   * Returns whether any whitespace was skipped; comments are not skipped here.
   */
  private boolean skipNoise() {
    if (!hasNext()) {
      return false;
    }
    boolean skipped = false;
    while ((hasNext()) && (Character.isWhitespace(currentChar()))) {
      this.m_currentPos += 1;
      skipped = true;
    }

    return skipped;
  }

  private boolean atCommentStart() {
    String prefix = substringFromCurrent("/*".length());
    return ("/*".equals(prefix)) || ("--".equals(prefix));
  }
}
