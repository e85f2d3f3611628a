/*
 * Runs a JDK HttpServer on a free loopback port as the service, then boots CMSClientExample's own
 * context against it. The handler records the Authorization header and answers with one entry per
 * posted code, wrapped in a "response" envelope. The test then checks the decoded list, its order
 * and the header that was sent.
 */
package com.dortavik.cms.client.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortavik.cms.client.CMSClient;
import com.dortavik.cms.dtos.ClientSearchDTO;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/** CMSClient posts the codes with the caller's bearer token and reads the service's client listing. */
public class CMSClientExampleTest {

  @Test
  public void siblingsAreReadWithTheTokenSent() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // The handler runs on a server thread, so the header is handed back through an AtomicReference
    // and read after the call returns.
    AtomicReference<String> authorization = new AtomicReference<>();
    // Port 0 lets the OS pick a free port, which is read back when building cms.feign.url. Backlog
    // 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/clients/client-siblings", exchange -> {
      authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
      List<?> codes = mapper.readValue(exchange.getRequestBody(), List.class);
      // Each posted code becomes one entry. For example "BBBBB" gives name "Client BBBBB", which
      // the second assertion reads.
      List<Map<String, Object>> listing = codes.stream().map(code -> Map.<String, Object>of("code", code,
          "name", "Client " + code, "status", "ACTIVE")).collect(Collectors.toList());
      // The list is wrapped under "response", the envelope the client unwraps through
      // getResponse().
      byte[] body = mapper.writeValueAsBytes(Map.of("response", listing));
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The headers, with the exact body length, must be sent before the body is written.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The URL and token are passed as command-line properties. Try-with-resources closes the
    // context, and the finally block stops the server even when an assertion fails.
    try (ConfigurableApplicationContext context = new SpringApplicationBuilder(CMSClientExample.class)
        .web(WebApplicationType.NONE)
        .run("--cms.feign.url=http://127.0.0.1:" + server.getAddress().getPort(), "--cms.token=T1")) {
      List<ClientSearchDTO> siblings = context.getBean(CMSClient.class)
          .getClientSiblings(Arrays.asList("AAAAA", "BBBBB")).getResponse();
      // containsExactly also checks order, so the listing must keep the order in which the codes
      // were posted.
      assertThat(siblings).extracting(ClientSearchDTO::getCode).containsExactly("AAAAA", "BBBBB");
      assertThat(siblings.get(1).getName()).isEqualTo("Client BBBBB");
      // The interceptor turns cms.token=T1 into "Bearer T1".
      assertThat(authorization.get()).isEqualTo("Bearer T1");
    } finally {
      // A delay of 0 stops the server without waiting for open exchanges.
      server.stop(0);
    }
  }
}
