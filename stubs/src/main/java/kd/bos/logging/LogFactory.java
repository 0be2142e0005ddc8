// Stand-in for the platform's log factory: writes to standard error, so that the start's standard
// output carries only its JSON replies. Set -Dlog.level=warn to keep only warnings and errors.
package kd.bos.logging;

public class LogFactory {

    private static final boolean INFO = !"warn".equalsIgnoreCase(System.getProperty("log.level", "info"));

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String msg, Throwable e) {
                System.err.println(level + " [" + name + "] " + msg);
                if (e != null) {
                    e.printStackTrace(System.err);
                }
            }

            public void info(String msg) {
                if (INFO) {
                    write("INFO", msg, null);
                }
            }

            public void info(String msg, Object... args) {
                info(msg + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
            }

            public void warn(String msg) {
                write("WARN", msg, null);
            }

            public void warn(String msg, Throwable e) {
                write("WARN", msg, e);
            }

            public void error(String msg) {
                write("ERROR", msg, null);
            }

            public void error(String msg, Throwable e) {
                write("ERROR", msg, e);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), e);
            }

            // Debug messages are dropped here whatever log.level says, and isDebugEnabled below
            // always answers false, unlike the platform's logger, which writes them when its debug
            // level is on.
            public void debug(String msg) {
            }

            public boolean isDebugEnabled() {
                return false;
            }
        };
    }
}
