// Stand-in for the sign-in (oauth2) library: resource server that accepts the SSO stand-in's bearer tokens.
package com.dortavik.oauth2.resource.config;

import com.dortavik.oauth2.resource.service.SsoService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.RemoteTokenServices;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Every path needs a bearer token except /master/** (and OPTIONS, /error). Tokens are checked at
 * ${sso.check-token.url}; the user's email, mobile, first_name and last_name from that answer go
 * into the OAuth2Request's request parameters. The service's "authenticationInterceptor" runs on
 * the same paths, and @PreAuthorize is checked on every bean.
 */
@Configuration
@EnableResourceServer
@EnableGlobalMethodSecurity(prePostEnabled = true, proxyTargetClass = true)
public class OAuth2ResourceConfig extends ResourceServerConfigurerAdapter implements WebMvcConfigurer {

  private static final String[] OPEN_PATHS = {"/master/**", "/error"};
  private static final List<String> USER_DETAILS =
      Arrays.asList("email", "mobile", "first_name", "last_name");

  @Value("${sso.check-token.url}")
  private String checkTokenUrl;

  @Value("${sso.client-id:cms}")
  private String clientId;

  @Value("${sso.client-secret:cms}")
  private String clientSecret;

  private final ApplicationContext applicationContext;

  public OAuth2ResourceConfig(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Bean
  public RemoteTokenServices remoteTokenServices() {
    RemoteTokenServices tokenServices = new RemoteTokenServices();
    tokenServices.setCheckTokenEndpointUrl(checkTokenUrl);
    tokenServices.setClientId(clientId);
    tokenServices.setClientSecret(clientSecret);
    tokenServices.setAccessTokenConverter(new UserDetailsAccessTokenConverter());
    return tokenServices;
  }

  /** Lets through paths with "//" (GET /static/importlog//{fileName}); the strict firewall refuses them. */
  @Bean
  public HttpFirewall httpFirewall() {
    return new DefaultHttpFirewall();
  }

  @Bean
  public SsoService ssoService(@Value("${sso.service.feign.url}") String ssoUrl) {
    return new SsoService(ssoUrl);
  }

  @Override
  public void configure(ResourceServerSecurityConfigurer resources) {
    resources.tokenServices(remoteTokenServices());
  }

  @Override
  public void configure(HttpSecurity http) throws Exception {
    http.authorizeRequests()
        .antMatchers(HttpMethod.OPTIONS, "/**").permitAll()
        .antMatchers(OPEN_PATHS).permitAll()
        .anyRequest().authenticated();
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    for (HandlerInterceptor interceptor : projectInterceptors()) {
      registry.addInterceptor(interceptor).addPathPatterns("/**").excludePathPatterns(OPEN_PATHS);
    }
  }

  /** The bean "authenticationInterceptor", else every HandlerInterceptor bean not of Spring's own. */
  private Collection<HandlerInterceptor> projectInterceptors() {
    if (applicationContext.containsBean("authenticationInterceptor")) {
      return Collections.singletonList(
          applicationContext.getBean("authenticationInterceptor", HandlerInterceptor.class));
    }
    return applicationContext.getBeansOfType(HandlerInterceptor.class).values().stream()
        .filter(each -> !each.getClass().getName().startsWith("org.springframework."))
        .collect(Collectors.toList());
  }

  /** Adds the user's details from the check_token answer to the request parameters. */
  static class UserDetailsAccessTokenConverter extends DefaultAccessTokenConverter {
    @Override
    public OAuth2Authentication extractAuthentication(Map<String, ?> map) {
      OAuth2Authentication authentication = super.extractAuthentication(map);
      Map<String, String> parameters =
          new HashMap<>(authentication.getOAuth2Request().getRequestParameters());
      for (String key : USER_DETAILS) {
        if (map.get(key) != null) {
          parameters.put(key, map.get(key).toString());
        }
      }
      return new OAuth2Authentication(
          authentication.getOAuth2Request().createOAuth2Request(parameters),
          authentication.getUserAuthentication());
    }
  }
}
