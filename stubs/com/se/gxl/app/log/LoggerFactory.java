// Stand-in for the maker's logging library, which no registry serves: see Logger.
package com.se.gxl.app.log;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getName());
    }
}
