package com.dortavik.cms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * HOW TO USE: Annotate the request Object bound through @RequestBody with @Valid,
 * just below @RequestBody annotation, and declare a BindingResult parameter on the method.
 *
 * Given below is an example
 *
 * @RequestMapping(value = "/", method = RequestMethod.POST)
 * @ValidatePayload
 * public ResponseDTO<Object> testMethod(@Valid @RequestBody TestPayloadDTO payloadDTO,  BindingResult result) {
 *     // Add necessary code
 * }
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidatePayload {
}
