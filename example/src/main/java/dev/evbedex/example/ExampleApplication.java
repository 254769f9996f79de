package dev.evbedex.example;

import java.util.concurrent.CompletableFuture;

import org.slf4j.MDC;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Example application: hands each command-line item to an @Async method and prints what ran it.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Start the example
     * @param args the items, and settings such as --evbedex.async.thread-name-prefix=demo-
     */
    public static void main(String[] args) {
        SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args));
    }

    /**
     * Put a requestId into the MDC, run each item asynchronously and print each result line
     */
    @Bean
    CommandLineRunner runner(ItemService itemService) {
        return args -> {
            MDC.put("requestId", "req-42");
            for (String item : args) {
                if (!item.startsWith("--")) {
                    System.out.println(itemService.process(item).get());
                }
            }
            MDC.clear();
        };
    }

    /**
     * Service with a plain @Async method
     */
    @Service
    public static class ItemService {

        /**
         * Describe the item, the thread that ran it and the MDC requestId it saw
         */
        @Async
        public CompletableFuture<String> process(String item) {
            return CompletableFuture.completedFuture("item=" + item + " thread=" + Thread.currentThread().getName()
                    + " requestId=" + MDC.get("requestId"));
        }
    }
}
