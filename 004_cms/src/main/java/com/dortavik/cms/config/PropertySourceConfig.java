/*
 * Spring configuration registering the single bean that resolves placeholders.
 */
package com.dortavik.cms.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Resolves the ${...} placeholders of the application's settings.
 */
@Configuration
public class PropertySourceConfig {

  /**
   * Declared static so Spring can create this bean factory post-processor before the configuration
   * class itself, letting placeholders in other beans resolve.
   */
  @Bean
  public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
    return new PropertySourcesPlaceholderConfigurer();
  }
}
