/*
 * Logs three things through a LogAdapter wrapping System.out: the short system report, the cache
 * folder, and then a command that cannot run. That command's wrapped failure is caught and logged
 * as a warning together with its exception.
 */
import com.asprise.ocr.LogAdapter;
import com.asprise.ocr.RuntimeSupport;

/** Logs this machine's system report, the cache folder and a caught exception to System.out. */
public class Example {
    public static void main(String[] args) {
        LogAdapter log = new LogAdapter(System.out);
        log.info(RuntimeSupport.buildSystemInfo(false), null);
        log.info("Cache folder: " + RuntimeSupport.getCacheDir(), null);
        try {
            // The third argument makes a failed run throw a RuntimeException instead of returning.
            RuntimeSupport.runCommand(true, false, true, new String[] {"no-such-command"}, null, null);
        } catch (RuntimeException e) {
            log.warn("The command could not run", e);
        }
    }
}
