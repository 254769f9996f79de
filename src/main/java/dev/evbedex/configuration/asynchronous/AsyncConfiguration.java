/*
 * Builds the thread pool that Spring's @Async methods run on, and logs any exception those methods
 * throw. The pool is set up in a fixed order: first the bound properties, then an optional task
 * decorator, then each injected customizer, and only then is it initialized. Customizers run last,
 * so their settings replace any value or decorator set by the earlier steps. The error handler
 * writes the failing method's name, its arguments and the stack trace to the error log.
 */
package dev.evbedex.configuration.asynchronous;

import dev.evbedex.configuration.MdcTaskDecorator;
import dev.evbedex.funtion.AsyncConfigCustomizer;
import dev.evbedex.properties.AsyncConfigurationProperties;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Spring @Async configuration with programmable settings
 */
@EnableAsync
@Configuration
@EnableConfigurationProperties(AsyncConfigurationProperties.class)
public class AsyncConfiguration implements AsyncConfigurer {

    private final Logger logger = LoggerFactory.getLogger(AsyncConfiguration.class);
    private final AsyncConfigurationProperties asyncConfigurationProperties;
    private final ApplicationContext applicationContext;
    private final List<AsyncConfigCustomizer> asyncConfigCustomizers;

    @Autowired(required = false)
    public AsyncConfiguration(AsyncConfigurationProperties asyncConfigurationProperties,
                            ApplicationContext applicationContext,
                            List<AsyncConfigCustomizer> asyncConfigCustomizers) {
        this.asyncConfigurationProperties = asyncConfigurationProperties;
        this.applicationContext = applicationContext;
        // Swapping null for an empty list means the loop in applyCustomizers never needs a null
        // check.
        this.asyncConfigCustomizers = asyncConfigCustomizers != null ? asyncConfigCustomizers : List.of();
        
        logger.debug("Found {} async config customizers", 
                asyncConfigCustomizers != null ? asyncConfigCustomizers.size() : 0);
        logger.debug("AsyncConfiguration created with properties: corePoolSize={}, maxPoolSize={}, queueCapacity={}",
                asyncConfigurationProperties.getCorePoolSize(),
                asyncConfigurationProperties.getMaxPoolSize(),
                asyncConfigurationProperties.getQueueCapacity());
    }
    /**
     * Configure the async executor with properties and customizers
     */
    @Bean(name = "AsyncExecutor")
    public Executor asyncExecutor() {
        logger.info("Creating asyncTaskExecutor bean...");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        
        applyBaseConfiguration(executor);
        applyTaskDecorator(executor);
        applyCustomizers(executor);
        
        // Initialize runs after every setting because the task decorator is only applied to tasks
        // once the underlying pool is built from these values.
        executor.initialize();
        logger.info("Async executor configured: corePoolSize={}, maxPoolSize={}, queueCapacity={}, threadNamePrefix='{}'",
                executor.getCorePoolSize(), executor.getMaxPoolSize(), 
                executor.getQueueCapacity(), executor.getThreadNamePrefix());
        
        return executor;
    }

    @Override
    public Executor getAsyncExecutor() {
        // In a proxied @Configuration class this call returns the existing AsyncExecutor singleton
        // rather than building a second pool.
        return asyncExecutor();
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        logger.debug("Configuring async uncaught exception handler");
        // The exception is passed last with no placeholder of its own, so SLF4J logs it as a stack
        // trace.
        return (ex, method, params) -> 
            logger.error("Exception in async method: {} with params {}", method.getName(), params, ex);
    }
    
    /**
     * Apply base configuration from properties
     */
    private void applyBaseConfiguration(ThreadPoolTaskExecutor executor) {
        executor.setCorePoolSize(asyncConfigurationProperties.getCorePoolSize());
        executor.setMaxPoolSize(asyncConfigurationProperties.getMaxPoolSize());
        executor.setQueueCapacity(asyncConfigurationProperties.getQueueCapacity());
        executor.setThreadNamePrefix(asyncConfigurationProperties.getThreadNamePrefix());
        
        // Configure rejection policy
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // Rejection only happens when the queue is full and the pool is at its maximum. For
        // example, with core 2, max 4 and queue 10, tasks 3 to 12 wait in the queue, tasks 13 and
        // 14 get new threads, and task 15 is rejected. CallerRunsPolicy runs it on the submitting
        // thread, while AbortPolicy throws.
        if (asyncConfigurationProperties.isUseCallerRunsPolicy()) {
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        } else {
            executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        }
        
        // When true, shutdown lets queued and running tasks finish, waiting up to the configured
        // number of seconds.
        executor.setWaitForTasksToCompleteOnShutdown(asyncConfigurationProperties.isWaitForTasksToCompleteOnShutdown());
        executor.setAwaitTerminationSeconds(asyncConfigurationProperties.getAwaitTerminationSeconds());
    }
    
    /**
     * Apply task decorator based on properties
     */
    private void applyTaskDecorator(ThreadPoolTaskExecutor executor) {
        TaskDecorator taskDecorator = createTaskDecorator();
        if (taskDecorator != null) {
            executor.setTaskDecorator(taskDecorator);
        }
    }
    
    /**
     * Create task decorator based on configuration
     */
    private TaskDecorator createTaskDecorator() {
        // Try custom task decorator first
        if (asyncConfigurationProperties.getCustomTaskDecoratorBeanName() != null) {
            try {
                // This lookup checks both the bean name and the TaskDecorator type. If either does
                // not match, it throws, and the catch below falls through to the MDC option.
                TaskDecorator customDecorator = applicationContext.getBean(
                    asyncConfigurationProperties.getCustomTaskDecoratorBeanName(), TaskDecorator.class);
                logger.debug("Using custom task decorator: {}", asyncConfigurationProperties.getCustomTaskDecoratorBeanName());
                return customDecorator;
            } catch (Exception e) {
                logger.warn("Custom task decorator bean '{}' not found, using default", 
                    asyncConfigurationProperties.getCustomTaskDecoratorBeanName());
            }
        }
        
        // Use MDC task decorator if enabled and SLF4J is available
        if (asyncConfigurationProperties.isEnableMdc()) {
            try {
                // The lookup only tests whether the MDC class can be loaded, so the decorator is
                // used only when SLF4J is on the classpath.
                Class.forName("org.slf4j.MDC");
                logger.debug("Using MDC task decorator");
                return new MdcTaskDecorator();
            } catch (ClassNotFoundException e) {
                logger.debug("SLF4J MDC not available, skipping MDC task decoration");
            }
        }
        
        // Returning null leaves the executor without a task decorator, unless a customizer sets
        // one later.
        return null;
    }

    /**
     * Apply all customizers in order
     */
    private void applyCustomizers(ThreadPoolTaskExecutor executor) {
        // Customizers run in the list's order, so when two of them change the same setting, the
        // later one wins.
        for (AsyncConfigCustomizer customizer : asyncConfigCustomizers) {
            // A customizer that throws is logged and skipped, so the rest still run. Any changes
            // it made before throwing stay on the executor.
            try {
                customizer.customize(executor);
                logger.debug("Applied customizer: {}", customizer.getClass().getSimpleName());
            } catch (Exception e) {
                logger.warn("Failed to apply customizer: {}", customizer.getClass().getSimpleName(), e);
            }
        }
    }
}
