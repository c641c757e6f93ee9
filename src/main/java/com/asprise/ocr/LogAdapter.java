/*
 * Routes debug, info, warn and error messages to one of four logging targets, chosen once in the
 * constructor from the runtime type of the object passed in. Static initializers run in source
 * order: they first look up two optional logger classes and their level methods by reflection,
 * then decode a table of format and message strings. Both steps use decodeChars, so xorKeys must
 * already be set when they run. Each level method then switches on the stored backend and either
 * calls the target directly, invokes the cached Method, or formats a line onto a PrintStream.
 */
package com.asprise.ocr;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An adapter to delegate to an underlying logging framework.
 *
 * Supported frameworks:
 * <ul>
 *     <li>Java logging</li>
 *     <li>SLF4J</li>
 *     <li>Log4j</li>
 *     <li>PrintStream (e.g. System.out)</li>
 * </ul>
 */
public class LogAdapter {

    /**
     * Key cycle that decodeChars XORs against, one key per character by position; it is declared
     * above the static blocks so it is initialized before they call decodeChars.
     */
    private static final int[] xorKeys = new int[]
            {0x76, 0x51, 0x65, 0x7d, 0x70};

    /**
     * These stay null when the class cannot be loaded, which is why the constructor null-checks
     * the class before calling isInstance.
     */
    static Class slf4jLoggerClass;
    static Method debugMethod;
    static Method infoMethod;
    static Method warnMethod;
    static Method errorMethod;

    /**
     * Filled the same way as the fields above, from the second static lookup.
     */
    static Class log4jLoggerClass;
    static Method log4jDebugMethod;
    static Method log4jInfoMethod;
    static Method log4jWarnMethod;
    static Method log4jErrorMethod;

    enum Backend { JAVA, SLF4J, LOG4J, PRINTSTREAM }

    /**
     * Set together and only in the constructor, so every level method can switch on backend and
     * cast target without checking.
     */
    Backend backend;
    Object target;

    /**
     * Checks run in a fixed order and the first match wins; a null target or an unsupported type
     * throws IllegalArgumentException, the latter with the target's class appended to the message.
     */
    public LogAdapter(Object target) {
        if (target == null) {
            throw new IllegalArgumentException(strings[6]);
        } else if (target instanceof Logger) {
            backend = Backend.JAVA;
            this.target = target;
        } else if (slf4jLoggerClass != null && slf4jLoggerClass.isInstance(target)) {
            backend = Backend.SLF4J;
            this.target = target;
        } else if (log4jLoggerClass != null && log4jLoggerClass.isInstance(target)) {
            backend = Backend.LOG4J;
            this.target = target;
        } else if (target instanceof PrintStream) {
            backend = Backend.PRINTSTREAM;
            this.target = target;
        } else {
            throw new IllegalArgumentException(strings[5] + target.getClass());
        }
    }

    /**
     * Maps to Level.FINE for java.util.logging; errors from reflective invocation are printed to
     * stderr and swallowed, so a logging failure never reaches the caller.
     */
    public void debug(String msg, Throwable throwable) {
        switch (backend) {
            case JAVA: {
                Logger logger = (Logger) target;
                logger.log(Level.FINE, msg, throwable);
            }
            break;
            case SLF4J: {
                try {
                    debugMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case LOG4J: {
                try {
                    log4jDebugMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case PRINTSTREAM: {
                // Debug uses its own format, strings[2], while the other three levels share
                // strings[0] and differ only in the level label.
                println(strings[2], strings[3], msg);
                print(throwable);
            }
            break;
        }
    }

    /**
     * Same dispatch as debug, with Level.INFO for java.util.logging.
     */
    public void info(String msg, Throwable throwable) {
        switch (backend) {
            case JAVA: {
                Logger logger = (Logger) target;
                logger.log(Level.INFO, msg, throwable);
            }
            break;
            case SLF4J: {
                try {
                    infoMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case LOG4J: {
                try {
                    log4jInfoMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case PRINTSTREAM: {
                println(strings[0], strings[1], msg);
                print(throwable);
            }
            break;
        }
    }

    /**
     * Same dispatch, with Level.WARNING for java.util.logging.
     */
    public void warn(String msg, Throwable throwable) {
        switch (backend) {
            case JAVA: {
                Logger logger = (Logger) target;
                logger.log(Level.WARNING, msg, throwable);
            }
            break;
            case SLF4J: {
                try {
                    warnMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case LOG4J: {
                try {
                    log4jWarnMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case PRINTSTREAM: {
                println(strings[0], strings[7], msg);
                print(throwable);
            }
            break;
        }
    }

    /**
     * Same dispatch, with Level.SEVERE for java.util.logging.
     */
    public void error(String msg, Throwable throwable) {
        switch (backend) {
            case JAVA: {
                Logger logger = (Logger) target;
                logger.log(Level.SEVERE, msg, throwable);
            }
            break;
            case SLF4J: {
                try {
                    errorMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case LOG4J: {
                try {
                    log4jErrorMethod.invoke(target, msg, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case PRINTSTREAM: {
                println(strings[0], strings[4], msg);
                print(throwable);
            }
            break;
        }
    }

    /**
     * The format receives four arguments in this order: a calendar for the current time, the
     * current thread's name, the level label and the message.
     */
    private void println(String format, String level, String msg) {
        ((PrintStream) target).println(String.format(format, new GregorianCalendar(), Thread.currentThread().getName(), level, msg));
    }

    /**
     * A null throwable is allowed and simply adds nothing after the message line.
     */
    private void print(Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace((PrintStream) target);
        }
    }

    static {
        // Passing false loads the class without running its static initializer, using this class's
        // loader; each method is resolved with a (String, Throwable) signature.
        try {
            slf4jLoggerClass = Class.forName(decodeChars(toXorChars("\031#\002S\003\0327Q\027^:>\002\032\025\004")), false, LogAdapter.class.getClassLoader());
            debugMethod = slf4jLoggerClass.getMethod(decodeChars(toXorChars("\0224\007\010\027")), String.class, Throwable.class);
            infoMethod = slf4jLoggerClass.getMethod(decodeChars(toXorChars("\037?\003\022")), String.class, Throwable.class);
            warnMethod = slf4jLoggerClass.getMethod(decodeChars(toXorChars("\0010\027\023")), String.class, Throwable.class);
            errorMethod = slf4jLoggerClass.getMethod(decodeChars(toXorChars("\023#\027\022\002")), String.class, Throwable.class);
        } catch (ClassNotFoundException e) {
            // SLF4J is not on the class path
        } catch (NoSuchMethodException e) {
            // A missing method is reported, but the class reference is kept, so the constructor
            // can still choose this backend.
            e.printStackTrace();
        }
        try {
            log4jLoggerClass = Class.forName(decodeChars(toXorChars("\031#\002S\021\0060\006\025\025X=\012\032D\034\177)\022\027\0214\027")), false, LogAdapter.class.getClassLoader());
            // This library's level methods are resolved with Object rather than String as the
            // first parameter.
            log4jDebugMethod = log4jLoggerClass.getMethod(decodeChars(toXorChars("\0224\007\010\027")), Object.class, Throwable.class);
            log4jInfoMethod = log4jLoggerClass.getMethod(decodeChars(toXorChars("\037?\003\022")), Object.class, Throwable.class);
            log4jWarnMethod = log4jLoggerClass.getMethod(decodeChars(toXorChars("\0010\027\023")), Object.class, Throwable.class);
            log4jErrorMethod = log4jLoggerClass.getMethod(decodeChars(toXorChars("\023#\027\022\002")), Object.class, Throwable.class);
        } catch (ClassNotFoundException e) {
            // Log4j is not on the class path
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private static final String[] strings;
    static {
        // Indices 0 and 2 hold output formats, 1, 3, 4 and 7 level labels, and 5 and 6 constructor
        // error messages.
        String[] decoded = new String[8];
        decoded[0] = decodeChars(toXorChars("S`A\0116VtTY\004\042q>XBR\0428]UEu\026]]VtQY\003"));
        decoded[1] = decodeChars(toXorChars("?\037#2"));
        decoded[2] = decodeChars(toXorChars("S`A\0116VtTY\004\042\177@LT\002\035E&UDu\026 PSbA\016P[q@IT\005"));
        decoded[3] = decodeChars(toXorChars("2\024'(7"));
        decoded[4] = decodeChars(toXorChars("3\00372\042"));
        decoded[5] = decodeChars(toXorChars("#?\026\010\000\006>\027\011\025\022q\011\022\027V%\004\017\027\023%_]"));
        decoded[6] = decodeChars(toXorChars(":>\002]\004\027#\002\030\004V<\020\016\004V?\012\011P\0244E\023\005\032="));
        decoded[7] = decodeChars(toXorChars("!\02073"));
        strings = decoded;
    }

    /**
     * Returns the same array it creates; the only change it can make is to a one-character input.
     */
    private static char[] toXorChars(String str) {
        char[] charArray = str.toCharArray();
        // The XOR with 'p' sits inside the condition, so it runs only when the length is exactly
        // 1: two or more characters short-circuit the test, and zero fails the length check.
        if (charArray.length >= 2 || (charArray.length != 0 && (charArray[0] ^= 'p') != 0)) {
            return charArray;
        } else {
            return charArray;
        }
    }

    /**
     * Decodes in place by cycling through the five keys with i % 5; for example, a seven-character
     * input uses keys 0 through 4, then keys 0 and 1 again.
     */
    private static String decodeChars(char[] chars) {
        int i = 0;
        do {
            chars[i] = (char) (chars[i] ^ xorKeys[i % xorKeys.length]);
            i++;
        } while (i < chars.length);
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
