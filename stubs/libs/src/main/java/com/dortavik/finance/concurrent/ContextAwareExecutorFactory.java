// Stand-in for the maker's finance library: named thread pools whose tasks run with the submitter's UserContext.
package com.dortavik.finance.concurrent;

import com.dortavik.finance.context.UserContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.springframework.stereotype.Component;

@Component
public class ContextAwareExecutorFactory {

  private static final int THREADS_PER_EXECUTOR = 4;

  private final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();

  /** One executor per name, created on first use. */
  public ExecutorService getExecutor(String name) {
    return executors.computeIfAbsent(name, ContextAwareExecutor::new);
  }

  @PreDestroy
  public void shutdown() {
    executors.values().forEach(ExecutorService::shutdown);
  }

  /** Copies the submitting thread's UserContext into the worker and clears it afterwards. */
  private static class ContextAwareExecutor extends ThreadPoolExecutor {

    ContextAwareExecutor(String name) {
      super(THREADS_PER_EXECUTOR, THREADS_PER_EXECUTOR, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
          new NamedThreadFactory(name));
      allowCoreThreadTimeOut(true);
    }

    @Override
    public void execute(Runnable command) {
      UserContext submitter = UserContext.current().copy();
      super.execute(() -> {
        UserContext.set(submitter);
        try {
          command.run();
        } finally {
          UserContext.clear();
        }
      });
    }
  }

  private static class NamedThreadFactory implements java.util.concurrent.ThreadFactory {

    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    NamedThreadFactory(String name) {
      this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  }
}
