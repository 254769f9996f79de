package dev.evbedex.funtion;

import dev.evbedex.configuration.MdcTaskDecorator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public interface AsyncConfigCustomizer {
    /**
     * Interface fields are implicitly public static final, so this single logger is shared by the
     * static factories.
     */
    Logger logger = LoggerFactory.getLogger(AsyncConfigCustomizer.class);
    
    /**
     * Customize the ThreadPoolTaskExecutor
     * @param executor the executor to customize
     */
    void customize(ThreadPoolTaskExecutor executor);
    
    /**
     * Default customizer, same as the MDC customizer
     * @return the MDC customizer
     */
    static AsyncConfigCustomizer withDefaults() {
        return withMdc();
    }
    
    /**
     * Custom core pool size customizer
     */
    static AsyncConfigCustomizer withCorePoolSize(int corePoolSize) {
        // A later customizer, or a later call in an andThen chain, can overwrite this value.
        return executor -> executor.setCorePoolSize(corePoolSize);
    }
    
    /**
     * Custom thread name prefix customizer
     */
    static AsyncConfigCustomizer withThreadNamePrefix(String prefix) {
        return executor -> executor.setThreadNamePrefix(prefix);
    }
    
    /**
     * MDC task decorator (only if SLF4J is available)
     */
    static AsyncConfigCustomizer withMdc() {
        // The MDC check runs each time customize is called, not when the customizer is built, and
        // replaces any decorator already set.
        return executor -> {
            try {
                Class.forName("org.slf4j.MDC");
                executor.setTaskDecorator(new MdcTaskDecorator());
            } catch (ClassNotFoundException e) {
                // SLF4J not available, skip MDC configuration
                logger.debug("SLF4J MDC not available, skipping MDC task decoration");
            }
        };
    }
    
    /**
     * Chain multiple customizers
     */
    default AsyncConfigCustomizer andThen(AsyncConfigCustomizer after) {
        // This customizer runs first. If it throws, the after customizer never runs.
        return executor -> {
            this.customize(executor);
            after.customize(executor);
        };
    }
}
