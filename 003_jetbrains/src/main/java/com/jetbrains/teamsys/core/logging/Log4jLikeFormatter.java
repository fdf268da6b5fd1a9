/*
 * Formats java.util.logging records as one line: time (12-hour hh:mm:ss,SSS), level name, source
 * class in brackets, then the message with its parameters filled in by formatMessage.
 */
package com.jetbrains.teamsys.core.logging;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class Log4jLikeFormatter extends Formatter {
	
	private static final String PATTERN = "{0,date,hh:mm:ss,SSS} {1} [{2}] {3}\n";

	public String format(LogRecord record) {
		return MessageFormat.format(
			PATTERN,
			new Date(record.getMillis()),
			record.getLevel().getName(),
			record.getSourceClassName(),
			formatMessage(record));
	}

}
