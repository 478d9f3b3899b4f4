// Stand-in of the host platform (kd.bos): loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                String text = message;
                for (Object arg : args) {
                    text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("[INFO] " + owner.getSimpleName() + " " + text);
            }

            @Override
            public void error(String message, Throwable error) {
                // Only the throwable's string form is printed, with no stack trace, unlike the
                // platform logger, which also records the trace.
                System.err.println("[ERROR] " + owner.getSimpleName() + " " + message + ": " + error);
            }
        };
    }
}
