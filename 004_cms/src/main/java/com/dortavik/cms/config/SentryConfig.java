/*
 * Under the production profile, starts the Sentry client from the sentry.dsn property and tags its
 * events with a fixed server name and environment.
 */
package com.dortavik.cms.config;

import io.sentry.Sentry;
import io.sentry.SentryClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("production")
public class SentryConfig {

  private static final Logger log = LoggerFactory.getLogger(SentryConfig.class);

  @Value("${sentry.dsn}")
  private String dsn;

  @Bean
  public SentryClient init() {
    // Any failure during init or tagging is logged and swallowed, so startup continues. The bean
    // is then null, or a client missing its name and tag.
    SentryClient sentryClient = null;
    try {
      log.info("Initializing sentry client...");
      sentryClient = Sentry.init(dsn);
      sentryClient.setServerName("CMS");
      sentryClient.addTag("environment", "CMS");
      log.info("Initialized sentry client");
    } catch (Exception e) {
      log.error("Failed to initialize sentry client. Error - {}", e);
    }
    return sentryClient;
  }
}
