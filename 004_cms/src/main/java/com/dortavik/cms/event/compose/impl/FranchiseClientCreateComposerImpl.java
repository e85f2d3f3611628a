/*
 * Produces the franchise client create payload for a contract, carrying only the client code.
 * compose returns null unless the contract is a franchise contract in ACTIVE status, so callers
 * treat null as meaning no event.
 */
package com.dortavik.cms.event.compose.impl;

import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.event.compose.FranchiseClientCreateComposer;
import com.dortavik.finance.zoom.dto.FranchiseClientCreateDTO;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FranchiseClientCreateComposerImpl implements FranchiseClientCreateComposer {

    /**
     * An exception thrown here does not by itself mark the surrounding transaction for rollback.
     */
    @Override
    @Transactional(noRollbackFor = Exception.class)
    public FranchiseClientCreateDTO compose(ClientContract clientContract) {
        if (!clientContract.getServiceType().equals(ServiceType.ZOOM_FRANCHISE)) {
            return null;
        }
        if (!clientContract.getStatus().equals(ContractStatus.ACTIVE)) {
            return null;
        }
        return preparePayload(clientContract);
    }

    private FranchiseClientCreateDTO preparePayload(ClientContract clientContract) {
        FranchiseClientCreateDTO franchiseClientCreateDTO = new FranchiseClientCreateDTO();
        franchiseClientCreateDTO.setClientCode(clientContract.getClientCode());
        return franchiseClientCreateDTO;
    }
}
