/*
 * Declares three ERP push operations: one for a client and contract pair, one bulk run, and one
 * for clients supplied as export rows.
 */
package com.dortavik.cms.service.erp;

import com.dortavik.cms.dtos.ClientErpExportDto;

import java.util.List;

public interface ErpIntegrationService {

    void bulkPush();

    void pushClientsWithNoContract(List<ClientErpExportDto> clientErpExportDtoList);

    void pushToErp(String clientCode, String contractCode);

}
