// Stand-in for the distributed-lock library: the locks taken, in order, around the annotated method.
package com.dortavik.distributed.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Locks {
  Lock[] value();
}
