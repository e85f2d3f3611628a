/*
 * Serves GET /entityledgers/{entitytype}/{entitycode} by returning the action ledger list for that
 * entity from EntityApprovalService, with no Response wrapper.
 */
package com.dortavik.cms.controller;

import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/entityledgers")
public class EntityLedgerController {

    private static final String AUTHORIZATION_KEY = "Authorization";

    @Autowired
    private EntityApprovalService entityApprovalService;

    @RequestMapping(value = "/{entitytype}/{entitycode}", method = RequestMethod.GET)
    @ApiImplicitParam(name = "Authorization", value = "Authorization Key", required = true, dataType = "string", paramType = "header")
    public List<EntityActionLedgerDTO> getEntityLedgerByEntityIdAndEntityType(@PathVariable("entitycode") String entityCode, @PathVariable("entitytype") String entityType) {
        // The path lists the type before the code, but the service takes the code first. This
        // argument order must be kept, or the service would be queried with the two values
        // swapped.
        return entityApprovalService.getEntityLedger(entityCode, entityType);
    }

}
