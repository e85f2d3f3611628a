/*
 * Provides CRUD and search for parent clients under /parentclients, delegating every operation to
 * ParentClientService. Creation binds and validates the body before calling the service. Lookups
 * and deletes are keyed by the code path segment. The fixed /search path sits beside the /{code}
 * pattern.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.annotation.ValidatePayload;
import com.dortavik.cms.dtos.ParentClientDTO;
import com.dortavik.cms.service.ParentClientService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/parentclients")
public class ParentClientController {

  private static final String AUTHORIZATION_KEY = "Authorization";

  @Autowired
  private ParentClientService parentClientService;

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "", method = RequestMethod.POST)
  @ValidatePayload
  public Response<ParentClientDTO> create(@Valid @RequestBody ParentClientDTO parentClientDTO,
      BindingResult bindingResult) {
    return new Response<>(parentClientService.createParentClient(parentClientDTO));
  }

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/{code}", method = RequestMethod.GET)
  public Response<ParentClientDTO> getParentClientByCode(@PathVariable("code") String parentClientCode) {
    return new Response<>(parentClientService.getParentClientByCode(parentClientCode));
  }


  /**
   * Returns every parent client in one list, with no paging or filtering here.
   */
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "", method = RequestMethod.GET)
  public Response<List<ParentClientDTO>> getAll() {
    return new Response<>(parentClientService.getAll());
  }

  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/{code}", method = RequestMethod.DELETE)
  public void delete(@PathVariable("code") String parentClientCode) {
    parentClientService.deleteParentClient(parentClientCode);
  }

  /**
   * Spring prefers this literal /search path over the /{code} pattern, so GET
   * /parentclients/search never reaches getParentClientByCode. The pattern parameter is required,
   * and a request without it is rejected before this method runs.
   */
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true, dataType = "string", paramType = "header")
  @RequestMapping(value = "/search", method = RequestMethod.GET)
  public Response<List<ParentClientDTO>> search(@RequestParam("pattern") String pattern) {
    return new Response<>(parentClientService.search(pattern));
  }
}
