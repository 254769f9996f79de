package dev.evbedex.configuration;

import dev.evbedex.configuration.asynchronous.AsyncConfiguration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Active unless evbedex.async.enabled is set to something other than true, and backs off when an
 * AsyncConfiguration bean already exists.
 */
@Configuration
@ConditionalOnProperty(prefix = "evbedex.async", name = "enabled", havingValue = "true", matchIfMissing = true)
@ConditionalOnMissingBean(AsyncConfiguration.class)
@Import(AsyncConfiguration.class)
public class AsyncAutoConfiguration {
}
