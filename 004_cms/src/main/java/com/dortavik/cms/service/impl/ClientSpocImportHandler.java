/*
 * Imports DORTAVIK_BUSINESS SPOCs for clients from a file whose rows hold a client code and up to
 * ten emails in columns level1 to level10. preProcess reads the whole file first, collects the
 * distinct emails and fetches their details from the SSO service in batches. It stores those
 * details in a per-thread map. handleRow looks each row's emails up in that map, deactivates the
 * client's existing business SPOCs and adds new ones, and postProcess clears the map. Because the
 * map lives in a ThreadLocal, handleRow depends on preProcess having run on the same thread.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.SSOServiceClient;
import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientSpoc;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.ClientRepository;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.oauth2.resource.controller.Response;
import com.dortavik.oauth2.resource.model.LdapUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The ClientSpocImportHandler imports Dortavik business SPOCs for clients, with SPOC details
 * fetched from LDAP.
 */
@Service("clientSpocImportHandler")
public class ClientSpocImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ClientSpocImportHandler.class);

  private static final String clientCode = "clientcode";

  @Autowired
  private ClientRepository clientRepository;

  @Autowired
  private SSOServiceClient ssoServiceClient;

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private ImportHandlerRegistry importJobService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private RestTemplate restTemplate;

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class Spoc {

    private String email, name, mobile;
  }

  @PostConstruct
  public void init() {
    importJobService.registerHandler(ImportType.CLIENT_SPOC,
        (ImportHandler) applicationContext.getBean("clientSpocImportHandler"));
  }

  /**
   * Per-thread cache from email to SPOC details, filled by preProcess and cleared by postProcess.
   * It is null on any thread where preProcess has not run.
   */
  private static ThreadLocal<Map<String, Spoc>> emailToSpoc = new ThreadLocal<>();

  @Transactional
  @Override
  public void handleRow(Row row, ImportTemplate template, String additionalParam) {

    // Read the client code
    String code = row.getColumnValue(clientCode);

    Client client = clientRepository.findByCode(code);
    if (client == null) {
      throw new CMSException("No client found with code " + code);
    }

    List<Spoc> spocs = new LinkedList<>();
    // Reading stops at the first empty level. With level1 and level2 filled, level3 empty and
    // level4 filled, only two SPOCs are added.
    for (int i = 1; i <= 10; i++) {
      String email = row.getColumnValue("level" + i);
      if (StringUtils.isEmpty(email)) {
        break;
      }

      // Each email in the row must have come back from the SSO lookup; otherwise the row fails
      // before any SPOC is changed.
      if (emailToSpoc.get().get(email) == null) {
        throw new CMSException("No details found for spoc with email " + email);
      }

      spocs.add(emailToSpoc.get().get(email));
    }

    // Existing DORTAVIK_BUSINESS SPOCs are deactivated, not deleted, so each import replaces the
    // active set. SPOCs of other types are left untouched.
    client.getClientSpocs().forEach(cs -> {
      if (cs.getType().equals(ClientSpocType.DORTAVIK_BUSINESS)) {
        cs.setIsActive(false);
      }
    });

    int i = 1;
    for (Spoc s : spocs) {

      log.info("Adding spoc {} to client {}", s.getName(), client.getCode());

      ClientSpoc spoc = new ClientSpoc();
      spoc.setClient(client);
      spoc.setEmail(s.getEmail());
      spoc.setType(ClientSpocType.DORTAVIK_BUSINESS);
      spoc.setPhoneNumber(s.getMobile());
      spoc.setIsActive(true);
      spoc.setName(s.getName());
      // Position sets the service type and level. The first five emails become ZOOM_CORPORATE at
      // levels 1 to 5, and the sixth to tenth become PRIME at levels 6 to 10.
      spoc.setServiceType(i < 6 ? ServiceType.ZOOM_CORPORATE : ServiceType.PRIME);
      spoc.setLevel(i++);
      client.getClientSpocs().add(spoc);
    }

    clientRepository.save(client);
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator iterator, ErrorLogWriter errorLogWriter,
      String param) {

    // Read the entire file and fetch information from LDAP and store it in a cache
    emailToSpoc.remove();
    emailToSpoc.set(new HashMap<>());

    // Fetch all the emails in the file
    Set<String> usernames = new HashSet<>();
    // This pass consumes the iterator, and the set drops emails repeated across rows or levels.
    while (iterator.hasNext()) {
      Row row = iterator.next();
      for (int i = 1; i <= 10; i++) {
        String email = row.getColumnValue("level" + i);
        if (!StringUtils.isEmpty(email)) {
          usernames.add(email);
        }
      }
    }

    // An import with no email in any row fails before any SSO call.
    if (usernames.isEmpty()) {
      throw new CMSException("No emails are present in the file");
    }

    // Now fetch details for all the mails in batches
    List<String> usernamesList = new ArrayList<>(usernames);
    int partitionSize = 50;
    List<List<String>> partitions = new ArrayList<>();
    // Splits the emails into batches of at most 50; for example, 120 emails give batches of 50, 50
    // and 20.
    for (int i = 0; i < usernamesList.size(); i += partitionSize) {
      partitions.add(usernamesList.subList(i, Math.min(i + partitionSize, usernamesList.size())));
    }

    for (List<String> partition : partitions) {
      Response<List<LdapUser>> response = ssoServiceClient.fetchMultipleUsers(partition);
      // A batch that returns null or an empty list aborts the whole pre-processing step.
      if (response == null || response.getResponse() == null
          || response.getResponse().size() == 0) {
        log.warn("Failed to fetch response for user details from ldap!");
        throw new CMSException("Failed to fetch user details from ldap!");
      }

      for (LdapUser ldapUser : response.getResponse()) {
        // Entries are keyed by the user's name exactly as returned. The stored email is that name
        // trimmed, and the display name joins first and last names with a space.
        emailToSpoc.get().put(ldapUser.getName(), new Spoc(ldapUser.getName().trim(),
            ldapUser.getFirstName() + " " + ldapUser.getLastName(), ldapUser.getContactNumber()));
      }
    }

    // Logs the count of distinct emails requested, not the count of users returned.
    log.info("Populated spoc details for {} emails", usernamesList.size());
  }

  @Override
  public void postProcess(ImportLog importLog) {
    emailToSpoc.remove();
  }
}
