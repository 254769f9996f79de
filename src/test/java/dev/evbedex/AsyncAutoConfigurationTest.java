/*
 * Checks that the auto-configuration registers a ThreadPoolTaskExecutor bean named "AsyncExecutor"
 * shaped by the evbedex.async properties. Most tests start from the shared runner, fetch that bean
 * through executor() and either read its settings or submit tasks to it. The first test instead
 * boots the full auto-configured App and drives @Async methods on Worker. fill() saturates a
 * one-thread, one-slot pool so that overflow behaviour can be observed. The MDC is thread-local
 * state shared by the test thread and any task run on it, so tests clear it after putting values.
 */
package dev.evbedex;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import dev.evbedex.configuration.AsyncAutoConfiguration;
import dev.evbedex.configuration.asynchronous.AsyncConfiguration;
import dev.evbedex.funtion.AsyncConfigCustomizer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Tests of the async configuration as an application gets it.
 */
@ExtendWith(OutputCaptureExtension.class)
class AsyncAutoConfigurationTest {

    /**
     * ApplicationContextRunner is immutable: each withX call returns a new runner, so tests reuse
     * this one without leaking properties or beans into each other.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AsyncAutoConfiguration.class));

    @Test
    void asyncMethodsRunOnTheAsyncExecutorAndTheirErrorsAreLogged(CapturedOutput output) {
        // A full auto-configured context is needed so that @Async proxies wrap Worker; both the
        // unqualified and the name-qualified method must run on a thread carrying the configured
        // prefix.
        new ApplicationContextRunner().withUserConfiguration(App.class)
                .withPropertyValues("evbedex.async.thread-name-prefix=job-")
                .run(context -> {
                    Worker worker = context.getBean(Worker.class);
                    assertThat(worker.plain().get()).startsWith("job-");
                    assertThat(worker.named().get()).startsWith("job-");
                    // fail returns void, so its exception cannot reach the caller; the test polls
                    // for the line logged from the pool thread by the configuration's exception
                    // handler.
                    worker.fail("item");
                    await().untilAsserted(() -> assertThat(output)
                            .contains("Exception in async method: fail with params [item]"));
                });
        // Even with a ThreadPoolTaskScheduler bean present, an unqualified @Async must still land
        // on the configured executor.
        new ApplicationContextRunner().withUserConfiguration(App.class)
                .withBean("scheduler", ThreadPoolTaskScheduler.class, ThreadPoolTaskScheduler::new)
                .withPropertyValues("evbedex.async.thread-name-prefix=job-")
                .run(context -> assertThat(context.getBean(Worker.class).plain().get()).startsWith("job-"));
    }

    @Test
    void switchesTurnTheConfigurationOff() {
        runner.withPropertyValues("evbedex.async.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean("AsyncExecutor"));
        // Supplying AsyncConfiguration directly makes the auto-configuration back off while that
        // class is still registered.
        runner.withUserConfiguration(AsyncConfiguration.class)
                .run(context -> assertThat(context).doesNotHaveBean(AsyncAutoConfiguration.class)
                        .hasSingleBean(AsyncConfiguration.class));
    }

    @Test
    void settingsShapeTheExecutor() {
        // extracting reads the executor's getters by property name.
        runner.withPropertyValues("evbedex.async.core-pool-size=2", "evbedex.async.max-pool-size=3",
                "evbedex.async.queue-capacity=4", "evbedex.async.thread-name-prefix=set-")
                .run(context -> assertThat(executor(context))
                        .extracting("corePoolSize", "maxPoolSize", "queueCapacity", "threadNamePrefix")
                        .containsExactly(2, 3, 4, "set-"));
        // With no properties, the defaults of AsyncConfigurationProperties appear: 8, 16, 100 and
        // "async-".
        runner.run(context -> assertThat(executor(context))
                .extracting("corePoolSize", "maxPoolSize", "queueCapacity", "threadNamePrefix")
                .containsExactly(8, 16, 100, "async-"));
    }

    @Test
    void fullPoolRunsTasksOnTheCallerOrRejectsThem() {
        // One thread and one queue slot, so after fill() the next task exceeds capacity.
        String[] pool = {"evbedex.async.core-pool-size=1", "evbedex.async.max-pool-size=1",
                "evbedex.async.queue-capacity=1"};
        runner.withPropertyValues(pool).run(context -> {
            CountDownLatch release = fill(executor(context));
            AtomicReference<String> thread = new AtomicReference<>();
            MDC.put("requestId", "caller");
            // Under caller-runs, the overflowing task runs synchronously on the test thread; the
            // MDC decorator then restores the caller's map, so the "task" value the task wrote
            // does not survive.
            executor(context).execute(() -> {
                thread.set(Thread.currentThread().getName());
                MDC.put("requestId", "task");
            });
            assertThat(thread).hasValue(Thread.currentThread().getName());
            assertThat(MDC.get("requestId")).isEqualTo("caller");
            MDC.clear();
            // Releasing the latch ends the blocked pool task, so closing the context does not wait
            // out the 10-second timeout.
            release.countDown();
        });
        runner.withPropertyValues(pool).withPropertyValues("evbedex.async.use-caller-runs-policy=false")
                .run(context -> {
                    CountDownLatch release = fill(executor(context));
                    // With caller-runs off, the executor falls back to ThreadPoolExecutor's abort
                    // policy and throws.
                    assertThatThrownBy(() -> executor(context).execute(() -> { }))
                            .isInstanceOf(RejectedExecutionException.class);
                    release.countDown();
                });
    }

    @Test
    void closingTheContextLetsRunningAndQueuedTasksFinish() {
        AtomicInteger done = new AtomicInteger();
        // Queue capacity keeps its default of 100, so the second task waits behind the first on
        // the single thread.
        runner.withPropertyValues("evbedex.async.core-pool-size=1", "evbedex.async.max-pool-size=1")
                .run(context -> {
                    // run closes the context right after submitting; waiting for tasks on
                    // shutdown, bounded at 30 seconds by default, makes the close block until both
                    // 300 ms tasks finish, so done is 2 afterwards.
                    for (int i = 0; i < 2; i++) {
                        executor(context).submit(() -> {
                            Thread.sleep(300);
                            return done.incrementAndGet();
                        });
                    }
                });
        assertThat(done).hasValue(2);
    }

    @Test
    void tasksSeeTheSubmittersMdc() {
        runner.run(context -> {
            MDC.put("requestId", "r1");
            assertThat(executor(context).submit(() -> MDC.get("requestId")).get()).isEqualTo("r1");
            MDC.clear();
            // After clear, the decorator captures a null map and clears the task's MDC, so nothing
            // is carried over from the earlier task on the same thread.
            assertThat(executor(context).submit(() -> MDC.get("requestId")).get()).isNull();
        });
        // With enable-mdc=false no MDC decorator is applied, so the pool thread never sees r1.
        runner.withPropertyValues("evbedex.async.enable-mdc=false").run(context -> {
            MDC.put("requestId", "r1");
            assertThat(executor(context).submit(() -> MDC.get("requestId")).get()).isNull();
            MDC.clear();
        });
    }

    @Test
    void customDecoratorWrapsTasksOrFallsBackToMdc(CapturedOutput output) {
        AtomicInteger wrapped = new AtomicInteger();
        // The decorator counts its calls and returns the task unchanged; one submit yielding 1
        // shows it is applied once per task.
        runner.withBean("counting", TaskDecorator.class, () -> task -> {
            wrapped.incrementAndGet();
            return task;
        }).withPropertyValues("evbedex.async.custom-task-decorator-bean-name=counting").run(context -> {
            executor(context).submit(() -> { }).get();
            assertThat(wrapped).hasValue(1);
        });
        // An unknown bean name is logged and the executor falls back to the MDC decorator, which
        // is why r2 still reaches the task.
        runner.withPropertyValues("evbedex.async.custom-task-decorator-bean-name=missing").run(context -> {
            MDC.put("requestId", "r2");
            assertThat(executor(context).submit(() -> MDC.get("requestId")).get()).isEqualTo("r2");
            MDC.clear();
        });
        assertThat(output).contains("Custom task decorator bean 'missing' not found");
    }

    @Test
    void customizersRunInOrderAfterTheSettingsAndSkipOneThatThrows() {
        // The properties set core size 2; "first" raises it to 3 and sets "first-"; "failing"
        // throws and is skipped; "third" sets "third-". The expected 3 and "third-" show that
        // customizers run after the properties, in registration order, and that one failure does
        // not stop later ones.
        runner.withPropertyValues("evbedex.async.core-pool-size=2", "evbedex.async.enable-mdc=false")
                .withBean("first", AsyncConfigCustomizer.class, () -> AsyncConfigCustomizer.withCorePoolSize(3)
                        .andThen(AsyncConfigCustomizer.withThreadNamePrefix("first-"))
                        .andThen(AsyncConfigCustomizer.withDefaults()))
                .withBean("failing", AsyncConfigCustomizer.class, () -> executor -> {
                    throw new IllegalStateException("failing customizer");
                })
                .withBean("third", AsyncConfigCustomizer.class, () -> AsyncConfigCustomizer.withThreadNamePrefix("third-"))
                .run(context -> {
                    assertThat(executor(context)).extracting("corePoolSize", "threadNamePrefix")
                            .containsExactly(3, "third-");
                    // enable-mdc=false alone yields null, as tasksSeeTheSubmittersMdc shows, so r3
                    // reaching the task is expected to come from the customizer chain.
                    MDC.put("requestId", "r3");
                    assertThat(executor(context).submit(() -> MDC.get("requestId")).get()).isEqualTo("r3");
                    MDC.clear();
                });
    }

    /**
     * The executor is looked up by its bean name rather than by type, because the scheduler test
     * adds a second executor-like bean.
     */
    private static ThreadPoolTaskExecutor executor(ApplicationContext context) {
        return context.getBean("AsyncExecutor", ThreadPoolTaskExecutor.class);
    }

    /** Blocks the one pool thread and fills the one queue slot until the latch is released. */
    private static CountDownLatch fill(ThreadPoolTaskExecutor executor) throws InterruptedException {
        // Waiting on started guarantees the pool thread is busy before the no-op task takes the
        // only queue slot.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        executor.submit(() -> {
            started.countDown();
            // The 10-second bound keeps a failed test from holding the pool thread indefinitely.
            return release.await(10, TimeUnit.SECONDS);
        });
        started.await();
        executor.execute(() -> { });
        return release;
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @Bean
        Worker worker() {
            return new Worker();
        }
    }

    /**
     * Each method reports the name of the thread that ran it, so tests can tell which executor was
     * used.
     */
    static class Worker {
        @Async
        public CompletableFuture<String> plain() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName());
        }

        @Async("AsyncExecutor")
        public CompletableFuture<String> named() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName());
        }

        @Async
        public void fail(String item) {
            throw new IllegalStateException("failed " + item);
        }
    }
}
