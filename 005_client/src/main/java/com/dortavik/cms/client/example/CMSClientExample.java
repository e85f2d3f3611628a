/*
 * Starts a Spring context with no web server that loads only property placeholders, Jackson, HTTP
 * message converters and Feign, and registers CMSClient as a Feign client built from that context.
 * main reads the codes, makes one getClientSiblings call, prints each result and closes the
 * context. The token interceptor is a bean of the same context, so it is applied to that client's
 * requests.
 */
package com.dortavik.cms.client.example;

import com.dortavik.cms.client.CMSClient;
import com.dortavik.cms.dtos.ClientSearchDTO;
import com.dortavik.finance.response.Response;
import feign.RequestInterceptor;
import java.util.Arrays;
import java.util.List;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.HttpMessageConvertersAutoConfiguration;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Example caller of the running service through CMSClient: prints the siblings of the client codes given as
 * arguments. Settings: cms.feign.url (the service's base URL) and cms.token (a bearer token from the SSO stand-in),
 * which a Feign request interceptor adds to each call.
 */
@Configuration
@ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, JacksonAutoConfiguration.class,
    HttpMessageConvertersAutoConfiguration.class, FeignAutoConfiguration.class})
@EnableFeignClients(clients = CMSClient.class)
public class CMSClientExample {

  // The token is resolved from cms.token once, when the bean is created, so context startup fails
  // if the property is absent.
  @Bean
  public RequestInterceptor bearerToken(@Value("${cms.token}") String token) {
    return template -> template.header("Authorization", "Bearer " + token);
  }

  public static void main(String[] args) {
    // Command-line arguments such as --cms.feign.url=... and --codes=... become environment
    // properties through run(args).
    ConfigurableApplicationContext context = new SpringApplicationBuilder(CMSClientExample.class)
        .web(WebApplicationType.NONE).run(args);
    // A missing "codes" property throws IllegalStateException. The split does no trimming, so "A,
    // B" sends "A" and " B", and an empty value sends one empty code.
    List<String> codes = Arrays.asList(context.getEnvironment().getRequiredProperty("codes").split(","));
    Response<List<ClientSearchDTO>> siblings = context.getBean(CMSClient.class).getClientSiblings(codes);
    for (ClientSearchDTO each : siblings.getResponse()) {
      // String concatenation prints a null field as "null", for example a sibling without a legal
      // entity name.
      System.out.println(each.getCode() + " | " + each.getName() + " | " + each.getLegalEntityName());
    }
    context.close();
  }
}
