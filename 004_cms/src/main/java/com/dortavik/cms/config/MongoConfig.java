/*
 * Builds the primary Mongo connection factory and template for the repositories in the cms and
 * finance mongo packages, with auditing turned on. All connection settings come from mongo.*
 * properties. The isreplicasetenabled flag decides how the factory is built: either from a full
 * connection URI, or from a single host, port and credential. The template wraps that same factory
 * together with the mapping converter supplied by the context.
 */
package com.dortavik.cms.config;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoAuditing
@ComponentScan("com.dortavik.cms.repository.mongo")
@EnableMongoRepositories(basePackages = {"com.dortavik.cms.repository.mongo",
    "com.dortavik.finance.repository.mongo"})
public class MongoConfig {

  @Value("${mongo.hostname}")
  private String mongoHostname;
  @Value("${mongo.port}")
  private Integer mongoPort;
  @Value("${mongo.db}")
  private String mongoDb;
  @Value("${mongo.username}")
  private String mongoUsername;
  @Value("${mongo.password}")
  private String mongoPassword;
  @Value("${mongo.maxpoolsize}")
  private Integer mongoMaxPoolSize;
  @Value("${mongo.isreplicasetenabled}")
  private Boolean mongoReplicaSetEnabled;
  // Only the replica-set branch reads this, and its hosts come from mongo.hosts rather than
  // mongo.hostname, so the two branches can point at different servers.
  @Value("mongodb://${mongo.username}:${mongo.password}@${mongo.hosts}/${mongo.db}?replicaSet=${mongo.replicaset}")
  private String mongoURL;

  @Bean
  @Primary
  MongoDbFactory mongoDbFactory() throws Exception {
    // In replica-set mode the URI supplies hosts, database, credentials and replica set name; only
    // the pool size is applied through the options builder.
    if (mongoReplicaSetEnabled) {
      return new SimpleMongoDbFactory(new MongoClientURI(mongoURL, MongoClientOptions.builder()
          .connectionsPerHost(mongoMaxPoolSize)));
    } else {
      // The configured database also serves as the authentication source for this credential.
      MongoCredential credential =
          MongoCredential.createCredential(mongoUsername, mongoDb, mongoPassword.toCharArray());

      MongoClientOptions options =
          MongoClientOptions.builder().connectionsPerHost(mongoMaxPoolSize).build();

      return new SimpleMongoDbFactory(
          new MongoClient(new ServerAddress(mongoHostname, mongoPort),
              Collections.singletonList(credential),
              options),
          mongoDb);
    }
  }

  @Bean
  @Primary
  MongoTemplate mongoTemplate(MappingMongoConverter mappingMongoConverter) throws Exception {
    // Because the class is a @Configuration, this call goes through Spring's proxy and returns the
    // same primary factory bean instead of opening a second client.
    return new MongoTemplate(mongoDbFactory(), mappingMongoConverter);
  }
}
