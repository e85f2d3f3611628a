/*
 * Rejects requests whose bound payload failed validation. Before any method annotated with
 * @ValidatePayload runs, it looks for a BindingResult argument and, if that holds field errors,
 * throws a CMSException with the bad-request code and all errors joined into one message.
 */
package com.dortavik.cms.aspect;

import com.dortavik.cms.annotation.ValidatePayload;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.exceptions.CMSException;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

@Aspect
@Component
public class PayloadValidator {
  private static final Logger log = LoggerFactory.getLogger(PayloadValidator.class);

  @Before("execution(* *(..)) && @annotation(validatePayload)")
  public void validatePayload(final JoinPoint jp, ValidatePayload validatePayload) {

    MethodSignature ms = (MethodSignature) jp.getSignature();
    BindingResult result = null;
    // Parameters are matched by declared type. If several are BindingResult the last one wins, and
    // with none the method runs unchecked.
    for (int i=0; i<ms.getParameterTypes().length; i++) {
      if (ms.getParameterTypes()[i].equals(BindingResult.class)) {
        result = (BindingResult) jp.getArgs()[i];
      }
    }
    if (result !=null && !CollectionUtils.isEmpty(result.getFieldErrors())) {
      StringBuilder builder = new StringBuilder();
      List<FieldError> errors = result.getFieldErrors();
      for (FieldError error : errors ) {
        builder.append(error.getField() + ":" + error.getDefaultMessage() + "#");
      }
      // The trailing "#" is cut off, so errors on name "must not be blank" and age "must be
      // positive" give "name:must not be blank#age:must be positive". Only field errors are read,
      // so global errors pass through.
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              builder.toString().substring(0,builder.toString().length()-1));
    }
  }
}
