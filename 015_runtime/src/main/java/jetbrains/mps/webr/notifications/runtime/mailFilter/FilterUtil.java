package jetbrains.mps.webr.notifications.runtime.mailFilter;

public final class FilterUtil {
  public static String filter(String text, String email) {
    // String.split drops trailing empty strings, so trailing empty lines never reach the array; a
    // carriage return stays on its line but is removed by trim in the blank checks.
    String[] strings = text.split("\\n");
    int firstLine = 0;
    int lastLine = strings.length;
    int signatureStart = -1;

    // finds the first line made of dashes only
    for (int i = strings.length - 1; i >= 0; i--) {
      String string = strings[i];
      string = string.trim();
      if (string.matches("\\-+")) {
        signatureStart = i;
      }
    }

    // The quote scans below stop before the signature, so signature lines are not counted as
    // quoted text.
    int end = signatureStart >= 0 ? signatureStart : strings.length;
    if (isThunderbirdStyleReply(strings, end, email)) {
      firstLine = skipThunderbirdQuote(strings, end);
    }

    // The cut search begins after any top quote, and the first matching line becomes the exclusive
    // end of the kept body.
    for (int i = firstLine; i < strings.length; i++) {
      if (isGmailStyleReply(strings, i, end, email) || isMailruStyleReply(strings, i, end, email)) {
        lastLine = i;
        break;
      }
    }

    // Example: kept lines ending "text", "", "=20" at indexes 4 to 6 with lastLine 7 move lastLine
    // back to 5.
    lastLine = skipEmptyLines(strings, lastLine);

    String result;
    // Returning the original string keeps its exact line breaks; the rebuilt form below always
    // ends each line with a single newline.
    if (firstLine <= 0 && lastLine >= strings.length) {
      result = text;
    }
    else {
      StringBuilder builder = new StringBuilder();
      appendRange(builder, strings, firstLine, lastLine);

      // The signature is only re-added when it lies after the cut, and its own trailing blank
      // lines are trimmed first.
      if (signatureStart >= 0 && signatureStart > lastLine) {
        lastLine = skipEmptyLines(strings, strings.length);
        appendRange(builder, strings, signatureStart, lastLine);
      }

      result = builder.toString();
    }
    return result;
  }

  /**
   * @param str - no null!
   */
  private static boolean strictCheckLine(String[] strings, int line, String str) {
    return line < strings.length && strings[line].startsWith(str);
  }

  /**
   * Substring test with a bounds check, so header probes past the last line yield false instead of
   * throwing.
   */
  private static boolean mildCheckLine(String[] strings, int line, String str) {
    return line < strings.length && strings[line].contains(str);
  }

  /**
   * True when the line joined with the next one contains the address in angle brackets, or when
   * the line alone ends with a colon, as a "... wrote:" header does.
   */
  private static boolean isReplyLine(String[] strings, int start, String email) {
    String string = strings[start];
    if (start + 1 < strings.length) {
      string += strings[start + 1];
    }
    return string.contains("<" + email + ">") || strings[start].endsWith(":");
  }

  /**
   * Matches by substring on consecutive lines: From, then Sent, then Subject directly, after To,
   * or after To and Cc.
   */
  private static boolean isFromSentSubjectReply(String[] strings, int start) {
    return mildCheckLine(strings, start, "From")
      && mildCheckLine(strings, start + 1, "Sent")
      && (mildCheckLine(strings, start + 2, "Subject") ||
      (mildCheckLine(strings, start + 2, "To") && mildCheckLine(strings, start + 3, "Subject")) ||
      (mildCheckLine(strings, start + 2, "To") && mildCheckLine(strings, start + 3, "Cc") && mildCheckLine(strings, start + 4, "Subject")));
  }

  /**
   * Same header pattern as isFromSentSubjectReply, with the German field names.
   */
  private static boolean isFromSentSubjectReplyGerman(String[] strings, int start) {
    return mildCheckLine(strings, start, "Von")
      && mildCheckLine(strings, start + 1, "Gesendet")
      && (mildCheckLine(strings, start + 2, "Betreff") ||
      (mildCheckLine(strings, start + 2, "An") && mildCheckLine(strings, start + 3, "Betreff")) ||
      (mildCheckLine(strings, start + 2, "An") && mildCheckLine(strings, start + 3, "Cc") && mildCheckLine(strings, start + 4, "Betreff")));
  }

  //includes empty lines filtering
  private static boolean isTheRestStrictQuotes(String[] strings, int start, int end) {
    // Passes only if each line after start and before end is blank, starts with ">" or starts with
    // a tab; an empty range passes.
    boolean result = true;
    String string;
    for (int i = start + 1; i < end; i++) {
      string = strings[i];
      if (!(string.trim().length() <= 0 || string.startsWith(">") || string.startsWith("\t"))) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * True if at least one line after start and before end starts with ">" once leading whitespace
   * is trimmed, whatever the other lines hold.
   */
  private static boolean isTheRestMildQuotes(String[] strings, int start, int end) {
    boolean result = false;
    for (int i = start + 1; i < end; i++) {
      String string = strings[i].trim();
      if (string.length() > 0 && string.startsWith(">")) {
        result = true;
        break;
      }
    }
    return result;
  }

  private static int skipThunderbirdQuote(String[] strings, int end) {
    int start = 1;
    for (; start < end; start++) {
      boolean fine = strings[start].startsWith(">") || strings[start].trim().length() == 0;
      if (!fine) break;
    }
    return start;
  }

  /**
   * A reply line followed by strictly quoted lines, or either header block starting at start.
   */
  private static boolean isGmailStyleReply(String[] strings, int start, int end, String email) {
    return (isReplyLine(strings, start, email) && isTheRestStrictQuotes(strings, start + 1, end)) || isFromSentSubjectReply(strings, start) || isFromSentSubjectReplyGerman(strings, start);
  }

  /**
   * A reply line with at least one quoted line somewhere before end; looser than the Gmail-style
   * check.
   */
  private static boolean isMailruStyleReply(String[] strings, int start, int end, String email) {
    return isReplyLine(strings, start, email) && isTheRestMildQuotes(strings, start, end);
  }

  private static boolean isThunderbirdStyleReply(String[] strings, int end, String email) {
    return isReplyLine(strings, 0, email) && isTheRestMildQuotes(strings, 0, end);
  }

  /**
   * The end index is exclusive, and each appended line gets a trailing newline.
   */
  private static void appendRange(StringBuilder builder, String[] strings, int start, int end) {
    for (int i = start; i < end; i++) {
      String string = strings[i];
      builder.append(string);
      builder.append("\n");
    }
  }

  /**
   * Walks back from lastLine over lines that are blank or just =20 after trimming, and stops at
   * the first other line. Returns the new exclusive end.
   */
  private static int skipEmptyLines(String[] strings, int lastLine) {
    int result = lastLine;
    for (int i = lastLine - 1; i >= 0; i--) {
      String string = strings[i];
      string = string.trim();
      if (string.equals("") || string.equals("=20")) {
        result = i;
      }
      else {
        break;
      }
    }
    return result;
  }
}
