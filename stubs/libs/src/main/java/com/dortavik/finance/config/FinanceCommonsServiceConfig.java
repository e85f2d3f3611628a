// Stand-in for the maker's finance library: the service's JPA (MySQL) infrastructure and shared beans.
package com.dortavik.finance.config;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.orm.jpa.hibernate.SpringImplicitNamingStrategy;
import org.springframework.boot.orm.jpa.hibernate.SpringPhysicalNamingStrategy;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.client.RestTemplate;

/**
 * The DataSource is Spring Boot's (spring.datasource.*). Entities of com.dortavik.cms.entity.mysql
 * and com.dortavik.finance.entity.mysql; Joda DateTime attributes are BIGINT epoch millis; column
 * names follow Spring Boot's naming (camelCase -> snake_case). hibernate.hbm2ddl.auto comes from
 * cms.jpa.ddl-auto (default validate), the dialect from cms.jpa.dialect (default MySQL 5.7).
 * A persistence context lives for one transaction, not for the whole web request; lazy
 * associations of entities read earlier load outside a transaction, and a DAO (com.dortavik.cms.dao)
 * called outside one gets an EntityManager for that call, so the Session it takes is open.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = "com.dortavik.cms.repository.mysql",
    entityManagerFactoryRef = "entityManagerFactory", transactionManagerRef = "transactionManager")
public class FinanceCommonsServiceConfig {

  @Bean(name = "entityManagerFactory")
  public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource,
      @Value("${cms.jpa.ddl-auto:validate}") String ddlAuto,
      @Value("${cms.jpa.dialect:org.hibernate.dialect.MySQL57Dialect}") String dialect) {
    LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
    factory.setDataSource(dataSource);
    factory.setPersistenceUnitName("entityManagerFactory");
    factory.setPackagesToScan("com.dortavik.cms.entity.mysql", "com.dortavik.finance.entity.mysql");
    factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    Map<String, Object> properties = new HashMap<>();
    properties.put("hibernate.dialect", dialect);
    properties.put("hibernate.hbm2ddl.auto", ddlAuto);
    properties.put("hibernate.physical_naming_strategy", SpringPhysicalNamingStrategy.class.getName());
    properties.put("hibernate.implicit_naming_strategy", SpringImplicitNamingStrategy.class.getName());
    properties.put("hibernate.enable_lazy_load_no_trans", true);
    factory.setJpaPropertyMap(properties);
    return factory;
  }

  @Bean(name = "transactionManager")
  public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
    return new JpaTransactionManager(entityManagerFactory);
  }

  @Bean
  public static Advisor daoEntityManagerAdvisor(ObjectProvider<EntityManagerFactory> entityManagerFactory) {
    AspectJExpressionPointcut daos = new AspectJExpressionPointcut();
    daos.setExpression("within(com.dortavik.cms.dao..*)");
    return new DefaultPointcutAdvisor(daos, (MethodInterceptor) invocation -> {
      EntityManagerFactory factory = entityManagerFactory.getObject();
      if (TransactionSynchronizationManager.hasResource(factory)) {
        return invocation.proceed();
      }
      EntityManager entityManager = factory.createEntityManager();
      TransactionSynchronizationManager.bindResource(factory, new EntityManagerHolder(entityManager));
      try {
        return invocation.proceed();
      } finally {
        TransactionSynchronizationManager.unbindResource(factory);
        EntityManagerFactoryUtils.closeEntityManager(entityManager);
      }
    });
  }

  @Bean
  public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder) {
    return restTemplateBuilder.build();
  }
}
