/*
 * Sends a client-created notification to the OPC service when the opc.notifier.enabled property is
 * true. The request carries the client's name and code with fixed values for client type and
 * commodity nature, and the returned string is only logged.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.client.OPCClient;
import com.dortavik.cms.dtos.OPCClientDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.service.IOPCClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OPCClientImpl implements IOPCClient {

    @Autowired
    private OPCClient opcClient;

    /**
     * Read from configuration at startup. When it is false, notifyClientCreation returns before
     * building or sending anything.
     */
    @Value("${opc.notifier.enabled}")
    private boolean opcNotifierEnabled;

    private static final Logger log = LoggerFactory.getLogger(OPCClientImpl.class);

    @Override
    public void notifyClientCreation(Client client) {
        if (!opcNotifierEnabled) {
            return;
        }
        log.info("Executing api request to notify client creation...");
        // Client type DRY and commodity nature TIME_SENSITIVE are fixed for every client; only
        // name and code come from the entity.
        OPCClientDTO opcClientDTO = OPCClientDTO.builder()
                .clientName(client.getName())
                .clientType("DRY")
                .code(client.getCode())
                .commodityNature("TIME_SENSITIVE").build();
        // The response is logged but not inspected, so a failure message returned as a string does
        // not stop the caller.
        String response = opcClient.addClient(opcClientDTO);
        log.info("Executed OPC client created notification api call, response = {}", response);
    }
}
