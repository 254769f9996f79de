package dev.evbedex.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the async executor, bound from the properties under evbedex.async
 */
@ConfigurationProperties(prefix = "evbedex.async")
public class AsyncConfigurationProperties {

    /** Number of threads the pool keeps */
    private int corePoolSize = 8;

    /** Largest number of threads the pool may grow to */
    private int maxPoolSize = 16;

    /** Number of tasks that may wait in the queue */
    private int queueCapacity = 100;

    /** Prefix of the pool threads' names */
    private String threadNamePrefix = "async-";

    /** Run a rejected task on the submitting thread instead of throwing */
    private boolean useCallerRunsPolicy = true;

    /** Let running and queued tasks finish when the executor shuts down */
    private boolean waitForTasksToCompleteOnShutdown = true;

    /** Seconds shutdown waits for the tasks to finish */
    private int awaitTerminationSeconds = 30;

    /** Name of a TaskDecorator bean that wraps every task, or null for none */
    private String customTaskDecoratorBeanName;

    /** Hand the submitting thread's MDC to the task */
    private boolean enableMdc = true;

    public int getCorePoolSize() {
        return corePoolSize;
    }

    public void setCorePoolSize(int corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public String getThreadNamePrefix() {
        return threadNamePrefix;
    }

    public void setThreadNamePrefix(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    public boolean isUseCallerRunsPolicy() {
        return useCallerRunsPolicy;
    }

    public void setUseCallerRunsPolicy(boolean useCallerRunsPolicy) {
        this.useCallerRunsPolicy = useCallerRunsPolicy;
    }

    public boolean isWaitForTasksToCompleteOnShutdown() {
        return waitForTasksToCompleteOnShutdown;
    }

    public void setWaitForTasksToCompleteOnShutdown(boolean waitForTasksToCompleteOnShutdown) {
        this.waitForTasksToCompleteOnShutdown = waitForTasksToCompleteOnShutdown;
    }

    public int getAwaitTerminationSeconds() {
        return awaitTerminationSeconds;
    }

    public void setAwaitTerminationSeconds(int awaitTerminationSeconds) {
        this.awaitTerminationSeconds = awaitTerminationSeconds;
    }

    public String getCustomTaskDecoratorBeanName() {
        return customTaskDecoratorBeanName;
    }

    public void setCustomTaskDecoratorBeanName(String customTaskDecoratorBeanName) {
        this.customTaskDecoratorBeanName = customTaskDecoratorBeanName;
    }

    public boolean isEnableMdc() {
        return enableMdc;
    }

    public void setEnableMdc(boolean enableMdc) {
        this.enableMdc = enableMdc;
    }
}
