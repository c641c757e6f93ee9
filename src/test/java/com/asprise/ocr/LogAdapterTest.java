/*
 * Checks that LogAdapter forwards debug, info, warn and error calls, each with the same throwable,
 * to whichever target it wraps: a java.util.logging Logger, an SLF4J logger, a log4j Logger or a
 * PrintStream. Each backend test wires an in-memory collector into the real logging library and
 * runs logAll once. It then asserts that four entries arrive in call order, each with the mapped
 * level, the exact message and the identical throwable instance. The PrintStream test parses the
 * printed text line by line instead, and the last test checks that null and unsupported targets
 * are rejected at construction.
 */
package com.asprise.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LogAdapterTest {

    /** The messages logged at debug, info, warn and error. */
    private static final String[] MESSAGES = {"d", "i", "w", "e"};

    /**
     * One shared instance, so assertSame can prove the adapter hands on this very throwable and
     * not a wrapper.
     */
    private final Throwable cause = new Exception("cause");

    /**
     * The fixed order debug, info, warn, error is what the assertions index by: entry i must match
     * MESSAGES[i].
     */
    private void logAll(Object target) {
        LogAdapter adapter = new LogAdapter(target);
        adapter.debug(MESSAGES[0], cause);
        adapter.info(MESSAGES[1], cause);
        adapter.warn(MESSAGES[2], cause);
        adapter.error(MESSAGES[3], cause);
    }

    /** A java.util.logging logger that keeps what reaches it. */
    private static Logger julLogger(String name, final List<LogRecord> records) {
        Logger logger = Logger.getLogger(name);
        // Level.ALL lets FINE records through, and cutting off parent handlers means only the
        // collecting handler sees them and nothing reaches the console.
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        });
        return logger;
    }

    private void assertRecords(List<LogRecord> records) {
        // Expected mapping of adapter levels to java.util.logging: debug to FINE, info to INFO,
        // warn to WARNING, error to SEVERE.
        Level[] levels = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE};
        assertEquals(4, records.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(levels[i], records.get(i).getLevel());
            assertEquals(MESSAGES[i], records.get(i).getMessage());
            assertSame(cause, records.get(i).getThrown());
        }
    }

    @Test
    public void javaLoggingReceivesEachLevel() {
        List<LogRecord> records = new ArrayList<LogRecord>();
        logAll(julLogger("test.jul", records));
        assertRecords(records);
    }

    @Test
    public void slf4jReceivesEachLevel() {
        // the slf4j-jdk14 binding hands SLF4J calls on to the java.util.logging logger of the same name
        List<LogRecord> records = new ArrayList<LogRecord>();
        // Only the side effect matters here: the collector must sit on the java.util.logging
        // logger before SLF4J logs under that name.
        julLogger("test.slf4j", records);
        logAll(LoggerFactory.getLogger("test.slf4j"));
        assertRecords(records);
    }

    @Test
    public void log4jReceivesEachLevel() {
        final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("test.log4j");
        logger.setLevel(org.apache.log4j.Level.DEBUG);
        // DEBUG lets all four events through, and turning additivity off keeps them away from the
        // root logger's appenders.
        logger.setAdditivity(false);
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                events.add(event);
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        logAll(logger);
        org.apache.log4j.Level[] levels = {org.apache.log4j.Level.DEBUG, org.apache.log4j.Level.INFO,
                org.apache.log4j.Level.WARN, org.apache.log4j.Level.ERROR};
        assertEquals(4, events.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(levels[i], events.get(i).getLevel());
            assertEquals(MESSAGES[i], events.get(i).getMessage());
            // log4j keeps the throwable inside ThrowableInformation, which is unwrapped here for
            // the identity check.
            assertSame(cause, events.get(i).getThrowableInformation().getThrowable());
        }
    }

    @Test
    public void printStreamGetsOneLinePerCallWithStackTrace() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush into an in-memory buffer lets the text be read as soon as logAll returns.
        logAll(new PrintStream(bytes, true));
        // Splitting on an optional CR before LF keeps the check independent of the platform line
        // separator.
        String[] lines = bytes.toString().split("\\r?\\n");
        String thread = Thread.currentThread().getName();
        String[] labels = {"DEBUG", "INFO", "WARN", "ERROR"};
        int line = 0;
        for (int i = 0; i < 4; i++) {
            // Each entry must start with a yyyy-MM-dd HH:mm:ss stamp, name the current thread and
            // the level label, and end with its message; for example, the INFO line ends in "i".
            assertTrue(lines[line], lines[line].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
            assertTrue(lines[line], lines[line].contains(thread) && lines[line].contains(labels[i])
                    && lines[line].endsWith(MESSAGES[i]));
            // The next line is the throwable's toString; the tab-indented "at" frames after it are
            // then skipped.
            assertEquals(cause.toString(), lines[line + 1]);
            line += 2;
            while (line < lines.length && lines[line].startsWith("\tat ")) {
                line++;
            }
        }
        // Landing exactly on the end proves nothing else was printed between or after the four
        // entries.
        assertEquals(lines.length, line);
    }

    @Test
    public void nullAndUnsupportedTargetsAreRefused() {
        try {
            new LogAdapter(null);
            fail();
        } catch (IllegalArgumentException e) {
            // A null target must fail with a non-empty message.
            assertTrue(e.getMessage().length() > 0);
        }
        try {
            new LogAdapter(new StringBuilder());
            fail();
        } catch (IllegalArgumentException e) {
            // For an unsupported type, the message must name its class.
            assertTrue(e.getMessage(), e.getMessage().contains(StringBuilder.class.getName()));
        }
    }
}
