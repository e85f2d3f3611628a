/*
 * Returns one prime contract route together with the client contract it belongs to. The route is
 * fetched first, and its contract code is then used to fetch the contract. Both objects are
 * combined in a PrimeContractRouteFullDetailDTO.
 */
package com.dortavik.cms.controller.master;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.ClientContractDTO;
import com.dortavik.cms.dtos.PrimeContractRouteFullDetailDTO;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.ClientContractHelperService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.finance.response.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/master/primecontractroutes")
public class UnAuthPrimeContractRouteController {

    @Autowired
    private PrimeContractRouteService primeContractRouteService;

    @Autowired
    private ClientContractHelperService contractService;

    @RequestMapping(value = "/{code}", method = RequestMethod.GET)
    public Response<PrimeContractRouteFullDetailDTO> getPrimeContractRoutesByContractRouteId(@PathVariable("code") String primeContractRouteCode){
        PrimeContractRouteRequestDTO pCRTTDTO = primeContractRouteService.getPrimeContractRoute(primeContractRouteCode);
        // A missing route stops the request before any contract lookup, raising a CMSException
        // with the BAD_REQUEST error code and the message "Route not found".
        if (pCRTTDTO == null){
          throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), String.format("%s not found", "Route"));
        }
        String contractCode = pCRTTDTO.getContractCode();
        // The contract is found through the route's own contract code, so the contract lookup can
        // only run after the route is known.
        ClientContractDTO contractDTO = contractService.getClientContractByCode(contractCode, false);
        // The route DTO is placed in the primeContractRouteTripTypeDTO field alongside the
        // contract, and both are returned in one Response.
        return new Response<>(PrimeContractRouteFullDetailDTO.builder().clientContractDTO(contractDTO).
                primeContractRouteTripTypeDTO(pCRTTDTO).build());
    }


}
