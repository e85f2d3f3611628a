/*
 * Boots the contract management service either as a standalone Spring Boot process through main or
 * as a WAR in a servlet container through configure, registering the same four configuration
 * sources both ways. The class annotations scan several shared packages for components, enable
 * Feign clients from the cms package, circuit breakers and AspectJ proxies, and leave out
 * Hibernate JPA auto-configuration.
 */
package com.dortavik.cms.app;

import com.dortavik.cms.config.PropertySourceConfig;
import com.dortavik.finance.config.FinanceCommonsServiceConfig;
import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.cloud.client.circuitbreaker.EnableCircuitBreaker;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
@EnableAutoConfiguration(exclude = {HibernateJpaAutoConfiguration.class})
@ComponentScan ({ "com.dortavik.cms",
                  "com.dortavik.finance" ,
                  "com.dortavik.notification.client.service",
                  "com.dortavik.prime.billing.producer",
                  "com.dortavik.erp.integration",
                  "com.dortavik.zoom.util.lock",
                  "com.dortavik.zoom.util.cache",
                  "com.dortavik.distributed"
})
@EnableFeignClients(basePackages = "com.dortavik.cms")
@EnableCircuitBreaker
@EnableAspectJAutoProxy
@SpringBootApplication
public class ContractManagementSystem extends SpringBootServletInitializer {

  // Used only when a servlet container starts the application; its source list must match the one
  // in main, or the two launch modes build different contexts.
  @Override
  protected SpringApplicationBuilder configure(final SpringApplicationBuilder application) {
      return application.sources(ContractManagementSystem.class,
              OAuth2ResourceConfig.class,
              FinanceCommonsServiceConfig.class,
              PropertySourceConfig.class);
  }

  // Turning off error page filter registration stops Spring Boot from adding its ErrorPageFilter
  // when deployed in a servlet container.
  public ContractManagementSystem() {
      super();
      setRegisterErrorPageFilter(false);
  }

  @SuppressWarnings("unchecked")
  public static void main(String[] args) {
      Class[] sources = {ContractManagementSystem.class,
              OAuth2ResourceConfig.class,
              FinanceCommonsServiceConfig.class,
              PropertySourceConfig.class };

      // The standalone path builds the context straight from these sources, so configure above
      // plays no part here.
      ConfigurableApplicationContext ctx = SpringApplication.run(sources, args);

      System.out.println("Let's inspect the beans provided by Spring Boot:");
      String[] beanNames = ctx.getBeanDefinitionNames();
      // Sorting uses natural String order, so with bean names "payloadValidator" and
      // "cacheFactoryImpl" the one printed below is "cacheFactoryImpl".
      Arrays.sort(beanNames);
      // only the first bean name (in sorted order) is printed
      if (beanNames.length > 0) {
          System.out.println(beanNames[0]);
      }
  }
}
