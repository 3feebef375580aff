package util;

/**
 * Logs caught exceptions to the app's error log (see FileUtils.logException).
 */
public class CrashLogger
{
    private CrashLogger()
    {
    }

    public static void logException(Throwable error, String tag)
    {
        FileUtils.logException(error, tag);
    }
}
