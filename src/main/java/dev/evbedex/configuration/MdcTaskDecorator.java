package dev.evbedex.configuration;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.core.task.TaskDecorator;

/**
 * Task decorator that hands the submitting thread's SLF4J MDC to the thread that runs the task.
 */
public class MdcTaskDecorator implements TaskDecorator {

    /**
     * Wrap the task so that it runs with the MDC of the thread that submits it
     * @param runnable the task to wrap
     * @return the wrapped task
     */
    @Override
    public Runnable decorate(Runnable runnable) {
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> previous = MDC.getCopyOfContextMap();
            setContextMap(contextMap);
            try {
                runnable.run();
            } finally {
                setContextMap(previous);
            }
        };
    }

    private static void setContextMap(Map<String, String> contextMap) {
        if (contextMap != null) {
            MDC.setContextMap(contextMap);
        } else {
            MDC.clear();
        }
    }
}
