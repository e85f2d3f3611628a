// Stand-in for the distributed-lock library: the aspect that takes the @Lock/@Locks locks around a method.
package com.dortavik.distributed.aspect;

import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.zoom.util.lock.DistributedLockService;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

/**
 * Locks "NAMESPACE:key" (key = the SpEL template evaluated with #args = the method arguments) for
 * each @Lock in order, runs the method, and unlocks in reverse order. Runs outside @Transactional.
 */
@Aspect
@Component
@Order(0)
public class LockAspect {

  private final ExpressionParser parser = new SpelExpressionParser();
  private final TemplateParserContext template = new TemplateParserContext();
  private final DistributedLockService lockService;

  public LockAspect(DistributedLockService lockService) {
    this.lockService = lockService;
  }

  @Around("@annotation(locks)")
  public Object aroundLocks(ProceedingJoinPoint joinPoint, Locks locks) throws Throwable {
    return proceedLocked(joinPoint, locks.value());
  }

  @Around("@annotation(lock)")
  public Object aroundLock(ProceedingJoinPoint joinPoint, Lock lock) throws Throwable {
    return proceedLocked(joinPoint, new Lock[] {lock});
  }

  private Object proceedLocked(ProceedingJoinPoint joinPoint, Lock[] locks) throws Throwable {
    StandardEvaluationContext context = new StandardEvaluationContext();
    context.setVariable("args", joinPoint.getArgs());
    List<String> held = new ArrayList<>();
    try {
      for (Lock lock : locks) {
        String name = lock.ns().name() + ":"
            + parser.parseExpression(lock.key(), template).getValue(context, String.class);
        lockService.lock(name);
        held.add(name);
      }
      return joinPoint.proceed();
    } finally {
      for (int i = held.size() - 1; i >= 0; i--) {
        lockService.unlock(held.get(i));
      }
    }
  }
}
