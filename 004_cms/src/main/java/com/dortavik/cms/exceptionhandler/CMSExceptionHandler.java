/*
 * Turns exceptions escaping Spring MVC controllers into ResponseEntity objects whose Response body
 * carries an app error code and message. Each handler logs the stack trace, chooses an HTTP status
 * and a code, and passes both to buildResponse. CMSException and FinanceException become 400 with
 * their own code and message. AccessDeniedException becomes 401, persistence failures become 500,
 * and Feign client failures become 400 with the remote status as the code. Spring picks the
 * handler whose declared type is nearest the thrown one, so the Exception handler only takes what
 * no narrower handler matches.
 */
package com.dortavik.cms.exceptionhandler;

import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.response.Response;

import feign.FeignException;

import javax.persistence.PersistenceException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class CMSExceptionHandler extends ResponseEntityExceptionHandler {
  private static final Logger log = LoggerFactory.getLogger(CMSExceptionHandler.class);

  /**
   * Only the two listed types reach this method, so the else branch can cast straight to
   * FinanceException. Both cases answer 400 with the exception's own code and message.
   */
  @ExceptionHandler(value = {CMSException.class, FinanceException.class})
  protected ResponseEntity<Response> handleCMSException(
      RuntimeException ex,
      WebRequest request) {
    log.warn("CMSException occoured - {}", ExceptionUtils.getFullStackTrace(ex));
    if (ex instanceof CMSException) {
      CMSException cmsException = (CMSException) ex;

      return new ResponseEntity(
          buildResponse(
              cmsException.getAppErrorCode(),
              cmsException.getAppErrorMessage()
          ),
          HttpStatus.BAD_REQUEST
      );
    } else {
      FinanceException financeException = (FinanceException) ex;
      return new ResponseEntity(
          buildResponse(financeException.getAppErrorCode(), financeException.getAppErrorMessage()),
          HttpStatus.BAD_REQUEST
      );
    }
  }

  /**
   * The body code is fixed at 401 to match the UNAUTHORIZED status, and the message is taken from
   * the exception itself.
   */
  @ExceptionHandler(value = {AccessDeniedException.class})
  protected ResponseEntity<Response> handleAccessDeniedException(
      RuntimeException ex,
      WebRequest request) {
    log.warn("CMSException occoured - {}", ExceptionUtils.getFullStackTrace(ex));
    AccessDeniedException e = (AccessDeniedException) ex;
    return new ResponseEntity(
        buildResponse(
            401,
            e.getMessage()
        ),
        HttpStatus.UNAUTHORIZED
    );

  }

  @ExceptionHandler(value = {PersistenceException.class})
  protected ResponseEntity<Response> handleSqlException(
      RuntimeException ex,
      WebRequest request) {
    String message = null;
    log.error("Sql Exception occoured - {}", ExceptionUtils.getFullStackTrace(ex));
    // The constraint violation is only recognised when it is exactly the cause of the cause. The
    // null checks keep a short cause chain from throwing, and any other shape of chain falls back
    // to "Failed to save".
    if (ex.getCause() != null && ex.getCause().getCause() != null
        && ex.getCause().getCause() instanceof MySQLIntegrityConstraintViolationException) {
      MySQLIntegrityConstraintViolationException exception =
          (MySQLIntegrityConstraintViolationException) ex.getCause().getCause();
      message = exception.getMessage();
    } else {
      message = "Failed to save";
    }
    return new ResponseEntity(
        buildResponse(
            500,
            message
        ),
        HttpStatus.INTERNAL_SERVER_ERROR
    );

  }

  /**
   * Catch-all for exceptions no narrower handler takes. The request and its principal are
   * null-checked so the log line is still written, with a null user when nobody is logged in. The
   * client only ever sees a generic message.
   */
  @ExceptionHandler(value = {Exception.class})
  protected ResponseEntity<Response> handleUnknownException(
      Exception ex,
      WebRequest request) {
    String contextPath = request != null ? request.getContextPath() : null;
    String user = request != null ?
        (request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : null) : null;
    log.error("Something went wrong! Principal - {}, Error - {}", user,
        ExceptionUtils.getFullStackTrace(ex));
    return new ResponseEntity(buildResponse(500, "Something went wrong!"),
        HttpStatus.INTERNAL_SERVER_ERROR);
  }

  /**
   * The remote call's HTTP status becomes the app error code while the response status stays 400.
   * For example, a 404 from the remote service yields status 400 with appErrorCode 404.
   */
  @ExceptionHandler(value = {FeignException.class})
  protected ResponseEntity<Response> handleFeignException(
      RuntimeException ex,
      WebRequest request) {
    log.warn("Exception occurred from feign - {}", ExceptionUtils.getFullStackTrace(ex));
    FeignException e = (FeignException)ex;
    return new ResponseEntity(
        buildResponse(
            e.status(),
            e.getMessage()
        ),
        HttpStatus.BAD_REQUEST
    );

  }

  /**
   * Only the code and message are set; any other Response fields keep whatever the builder leaves
   * them as.
   */
  private Response buildResponse(Integer errorCode, String errorMessage) {
    return Response.builder()
        .appErrorCode(errorCode)
        .errorMessage(errorMessage)
        .build();
  }
}
