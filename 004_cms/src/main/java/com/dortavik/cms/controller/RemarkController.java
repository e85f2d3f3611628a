/*
 * Exposes remark endpoints under /remarks, each handing its work to RemarkService: creating a
 * remark, archiving one by id, purging orphan remarks, and paging the remarks attached to one
 * entity. The paging lookup is the only endpoint that checks its input, and it converts the
 * client's 1-based page number to the service's 0-based index.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.RemarkDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.finance.response.Response;

import io.swagger.annotations.ApiImplicitParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/remarks")
public class RemarkController {

  private static final String AUTHORIZATION_KEY = "Authorization";
  /**
   * Injected by Spring; all request work is done by this service, and the controller keeps no
   * other state.
   */
  @Autowired
  private RemarkService remarkService;

  /**
   * This Api for creating a new remark.
   *
   * @param remarkDTO request object for remark DTO.
   * @return Response<RemarkDTO> Response with the requested remarks details.
   */
  @RequestMapping(value = "/create", method = RequestMethod.POST)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<RemarkDTO> create(@ModelAttribute RemarkDTO remarkDTO) {
    // @ModelAttribute binds the DTO from request parameters or form fields rather than a JSON
    // body, and the DTO the service returns is sent back rather than the input.
    RemarkDTO remarkDTODb = remarkService.create(remarkDTO);
    return new Response<>(remarkDTODb);
  }

  /**
   * Despite the delete path, this is mapped to PUT and calls archiveRemark, replying with an empty
   * Response.
   */
  @RequestMapping(value = "/delete/{id}", method = RequestMethod.PUT)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public Response<?> delete(@PathVariable("id") String remarkId) {
    remarkService.archiveRemark(remarkId);
    return new Response<>();
  }

  @RequestMapping(value = "/delete/orphan-remarks", method = RequestMethod.DELETE)
  @ApiImplicitParam(name = AUTHORIZATION_KEY, value = "Authorization Key", required = true,
      dataType = "string", paramType = "header")
  public void deleteOrphanRemarks() {
    remarkService.deleteOrphanRemarks();
  }

  @RequestMapping(value = "/{entityName}/{entityIdentifier}/{pageNo}", method = RequestMethod.GET)
  @ApiImplicitParam(
      name = AUTHORIZATION_KEY,
      value = "Authorization Key",
      required = true,
      dataType = "string",
      paramType = "header")
  public Response<List<RemarkDTO>> fetchByEntityNameAndEntityIdentifier(
      @PathVariable(value = "entityName") String entityName,
      @PathVariable(value = "entityIdentifier") String entityIdentifier,
      @PathVariable(value = "pageNo") Integer pageNo,
      @RequestParam(value = "resultsPerPage") Integer resultsPerPage) {
    // pageNo is null-checked before pageNo - 1 is evaluated, since unboxing null would throw;
    // pageNo - 1 < 0 rejects any page below 1, for example 0.
    if (entityName == null || entityIdentifier == null || pageNo == null || pageNo - 1 < 0) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "Supply all parameters");
    }

    // Pages are 1-based in the URL and 0-based in the service: pageNo 3 with resultsPerPage 10
    // asks the service for index 2.
    List<RemarkDTO> remarkDTOs = remarkService.findRemarksByEntityNameAndIdentifier(entityName,
        entityIdentifier, pageNo - 1, resultsPerPage);
    return new Response<>(remarkDTOs);
  }
}
