/*
 * Servlet listener that clears UserContext as each request is destroyed, so values filled in
 * during one request are not seen by a later one. Initialization does nothing, because the context
 * is filled later by the authentication interceptor.
 */
package com.dortavik.cms.listener;

import com.dortavik.finance.context.UserContext;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@WebListener
public class RequestContextListener implements ServletRequestListener {

  private static final Logger log = LoggerFactory.getLogger(RequestContextListener.class);

  @Override
  public void requestDestroyed(ServletRequestEvent sre) {
    UserContext.clear();
  }

  @Override
  public void requestInitialized(ServletRequestEvent sre) { }

}
