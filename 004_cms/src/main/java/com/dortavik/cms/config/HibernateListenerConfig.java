/*
 * Registers a Spring-provided Hibernate listener so that it runs after entity updates in the
 * entityManagerFactory persistence unit. After injection, init reaches through JPA to Hibernate's
 * session factory and its event listener registry. It then appends the listener to the post-update
 * group.
 */
package com.dortavik.cms.config;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HibernateListenerConfig {

    @PersistenceUnit(unitName = "entityManagerFactory")
    private EntityManagerFactory entityManagerFactory;

    @Autowired
    @Qualifier("entityUpdateEventListener")
    private PostUpdateEventListener entityUpdateEventListener;

    @PostConstruct
    protected void init() {
        // Unwrap requires the persistence provider to be Hibernate; otherwise it throws, and
        // context startup fails.
        SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
        EventListenerRegistry registry = sessionFactory.getServiceRegistry().getService(EventListenerRegistry.class);
        // Appending keeps any listeners already in the group and runs this one after them.
        registry.getEventListenerGroup(EventType.POST_UPDATE).appendListeners(entityUpdateEventListener);
    }
}
