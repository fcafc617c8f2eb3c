/*
 * Stand-in for the platform's kd.bos.logging.LogFactory, which can't be had here. It hands the
 * messages on to log4j-api, which the Elasticsearch jars bring.
 */
package kd.bos.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return wrap(LogManager.getLogger(cls));
    }

    public static Log getLog(String name) {
        return wrap(LogManager.getLogger(name));
    }

    private static Log wrap(Logger logger) {
        return new Log() {
            @Override
            public void error(String message, Throwable error) {
                logger.error(message, error);
            }

            @Override
            public void warn(String message) {
                logger.warn(message);
            }
        };
    }
}
