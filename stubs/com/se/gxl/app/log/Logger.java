// Stand-in for the maker's logging library, which no registry serves: hands every message on to
// java.util.logging.
package com.se.gxl.app.log;

import java.text.MessageFormat;
import java.util.logging.Level;

public class Logger {
    private final java.util.logging.Logger delegate;

    Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public void trace(String message, Object... args) {
        log(Level.FINEST, message, args);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    private void log(Level level, String message, Object... args) {
        if (!delegate.isLoggable(level)) {
            return;
        }
        // "{0}" placeholders are filled only when arguments are given; a Throwable last is the cause.
        Object last = args.length > 0 ? args[args.length - 1] : null;
        String text = args.length > 0 ? MessageFormat.format(message, args) : message;
        delegate.logp(level, delegate.getName(), null, text, last instanceof Throwable ? (Throwable) last : null);
    }
}
