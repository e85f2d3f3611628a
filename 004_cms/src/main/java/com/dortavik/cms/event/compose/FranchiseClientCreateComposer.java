package com.dortavik.cms.event.compose;

import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.finance.zoom.dto.FranchiseClientCreateDTO;

/**
 * Builds the franchise client create payload of a contract.
 */
public interface FranchiseClientCreateComposer {
  FranchiseClientCreateDTO compose(ClientContract clientContract);
}
