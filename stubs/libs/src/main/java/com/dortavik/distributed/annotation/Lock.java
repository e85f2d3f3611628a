// Stand-in for the distributed-lock library: one cluster-wide lock taken around the annotated method.
package com.dortavik.distributed.annotation;

import com.dortavik.distributed.enums.LockNamespace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** key is a SpEL template over the method arguments, e.g. "#{#args[0].code}". */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(Locks.class)
public @interface Lock {
  LockNamespace ns();

  String key();
}
