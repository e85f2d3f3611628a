/*
 * Provides one Spring component that implements ten remote client interfaces (meta store, OPC,
 * invoicing, user management, prime billing, SSO, vehicle tracking, zoom billing, collection
 * service and zoom datastore) with methods that fail immediately instead of calling anything.
 * Every method except fetchCurrentRelations throws a CMSException whose message names the failed
 * operation; fetchCurrentRelations returns null instead. No method reads its arguments or touches
 * shared state, so the class needs no call order and behaves the same on null or empty input. A
 * caller routed here gets the exception in place of a Response object.
 */
package com.dortavik.cms.client.fallback;

import com.dortavik.cms.client.CollectionServiceClient;
import com.dortavik.cms.client.InvoicingClient;
import com.dortavik.cms.client.MetaStoreClient;
import com.dortavik.cms.client.OPCClient;
import com.dortavik.cms.client.PrimeBillingClient;
import com.dortavik.cms.client.SSOServiceClient;
import com.dortavik.cms.client.UserManagementClient;
import com.dortavik.cms.client.VehicleTrackingClient;
import com.dortavik.cms.client.ZoomBillingClient;
import com.dortavik.cms.client.ZoomDatastoreClient;
import com.dortavik.cms.client.impl.UserManagementClientImpl;
import com.dortavik.cms.dtos.OPCClientDTO;
import com.dortavik.cms.dtos.PrimeClientDTO;
import com.dortavik.cms.dtos.UserDTO;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.pojo.IndustryType;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.response.Response;
import com.dortavik.invoicing.dtos.InvoiceSettingSyncDTO;
import com.dortavik.zoom.datastore.client.dto.request.ExternalServiceabilityRequestDto;
import com.dortavik.zoom.datastore.client.dto.response.ExternalServiceabilityResponseDto;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.CityDTO;
import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.meta.dtos.LocationDTO;
import com.dortavik.meta.dtos.PincodeDTO;
import com.dortavik.meta.dtos.RateDTO;
import com.dortavik.meta.dtos.RateRequestDto;
import com.dortavik.meta.dtos.RatesDTO;
import com.dortavik.meta.dtos.SalesLocationMappingDTO;
import com.dortavik.meta.dtos.SnapshotVersionDTO;
import com.dortavik.meta.dtos.StateDTO;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import com.dortavik.meta.dtos.ZoomLocationRelationLiteDTO;
import com.dortavik.meta.enums.BusinessVertical;
import com.dortavik.oauth2.resource.model.LdapUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Since the single bean implements all ten interfaces, it can satisfy an injection point of any of
 * those types; its methods share nothing, so a failure in one operation has no effect on the
 * others.
 */
@Component
public class FeignClientFallback implements MetaStoreClient,
OPCClient, InvoicingClient, UserManagementClient, PrimeBillingClient, SSOServiceClient, VehicleTrackingClient, ZoomBillingClient,
CollectionServiceClient, ZoomDatastoreClient {

    private static final Logger log = LoggerFactory.getLogger(FeignClientFallback.class);

    /**
     * The meta store methods start here; each throws, so a caller never gets a Response carrying
     * an error status from this class, only the CMSException.
     */
    @Override
    public Response<List<IndustryType>> getIndustryTypes() {
        throw new CMSException("Error in fetching industry types.");
    }

    @Override
    public Response<List<CityDTO>> getCitiesInfo() {
        throw new CMSException("Error in fetching cities.");
    }

    @Override
    public Response<List<String>> getDieselCities(final DieselSource dieselSource, final Long timestamp) {
    	// Neither dieselSource nor timestamp goes into the message, so the exception does not show
    	// which source or time was asked for.
    	throw new CMSException("Error in fetching diesel cities.");
    }

    @Override
    public Response<Map<String, StateDTO>> getStatesInfo() {
        throw new CMSException("Error in fetching states.");
    }

    @Override
    public Response<PincodeDTO> getPincodeInfo(final String pincode) {
        throw new CMSException("Error in fetching pincode from meta store.");
    }

    @Override
    public Response<List<VehicleTypeDTO>> getVehicleTypes() {
        throw new CMSException("Error in fetching vehicleTypes.");
    }

    @Override
    public Response<List<DieselMasterDTO>> getDieselPrices(final List<String> cities, final Long date,
                                                           final String source, final Set<String> pincodes) {
        // For example, a call with an empty city list, a null date and a null pincode set still
        // throws "Error in fetching diesel prices.", since no argument is checked.
        throw new CMSException("Error in fetching diesel prices.");
    }

    @Override
    public Response<RatesDTO> fetchLatestRates(final Integer cft, final BusinessContext businessType,
            final Long timeStamp, final Long updatedAfter) {
        throw new CMSException("Error in fetching latest standard rates.");
    }

    @Override
    public Response<RateDTO> fetchLaneRate(final Integer cft, final BusinessContext businessContext,
            final String fromCode, final String toCode, final Long version,
            final Long timeStamp) {
        // fetchLaneRate and the batch fetchLaneRates below throw the same text "Error in fetching
        // lane rates.", so the message alone does not say which of the two failed.
        throw new CMSException("Error in fetching lane rates.");
    }

    @Override
    public Response<RateDTO> fetchRate(Integer cft, BusinessContext businessContext, String fromBranchCode,
            String toBranchCode, String fromPcCode, String toPcCode, Long timestamp) {
        throw new CMSException("Error in fetching latest rates.");
    }

    @Override
    public Response<List<RateDTO>> fetchLaneRates(final List<RateRequestDto> rateRequestDtos,
            final BusinessContext businessContext, final Long timeStamp) {
        throw new CMSException("Error in fetching lane rates.");
    }

    @Override
    public Response<List<LocationDTO>> fetchAllLocations() {
        throw new CMSException("Error in fetching locations from meta service.");
    }

    @Override
    public Response<SnapshotVersionDTO> fetchInitialVersionRates(final Integer cft, final BusinessContext businessContext, final String ouCode) {
        throw new CMSException("Error in fetching init version rates.");
    }

    @Override
    public Response<List<ZoomLocationRelationLiteDTO>> fetchCurrentRelations() {
        // This is the only method here that does not throw: it returns null instead of a Response,
        // so a caller must check for null before calling getResponse() on the result.
        return null;
    }

    @Override
    public Response<List<SalesLocationMappingDTO>> fetchSalesMapping(final BusinessVertical businessVertical) {
        throw new CMSException("Error in fetching sales location mapping.");
    }
    /**
     * The OPC methods return a plain String rather than a Response, but they fail the same way, by
     * throwing.
     */
    @Override
    public String addClient(final OPCClientDTO opcClientDTO) {
        throw new CMSException("Error in adding client to OPC.");
    }

    @Override
    public String updateClientCode(@RequestParam final String clientCode, @RequestParam final String cmsClientCode) {
        throw new CMSException("Error in updating client codes in OPC.");
    }

    @Override
    public Response<String> syncInvoiceSettings(final InvoiceSettingSyncDTO invoiceSettingSyncDTO) {
        throw new CMSException("Error in invoice setting sync");
    }

    /**User Management Client Impl**/

    @Override
    public UserManagementClientImpl.Response<List<UserDTO>> getBD1Users(final String businessUnit,
            final String department, final String subDepartment, final String specificDepartment) {
        // If this bean answers the BD, CFO or finance lookups made by
        // UserManagementClientImpl.getUserListByType, this CMSException propagates out of that
        // method unchanged, because it catches only InterruptedException and ExecutionException.
        throw new CMSException("Error in fetching BD1 users info.");
    }

    @Override
    public UserManagementClientImpl.Response<List<UserDTO>> getBD2Users(final String businessUnit,
            final String department, final String subDepartment, final String specificDepartment) {
        throw new CMSException("Error in fetching BD2 users info.");
    }

    @Override
    public UserManagementClientImpl.Response<List<UserDTO>> getBD3Users(final String businessUnit,
            final String department, final String subDepartment, final String specificDepartment) {
        throw new CMSException("Error in fetching BD3 users info.");
    }

    @Override
    public UserManagementClientImpl.Response<List<UserDTO>> getBD4Users(final String businessUnit,
            final String department, final String subDepartment, final String specificDepartment) {
        throw new CMSException("Error in fetching BD4 users info.");
    }

    @Override
    public UserManagementClientImpl.Response<List<UserDTO>> getCFOUsers(final String businessUnit,
            final String department, final String subDepartment, final String specificDepartment) {
        throw new CMSException("Error in fetching CFO users info.");
    }

    @Override
    public UserManagementClientImpl.Response<List<UserDTO>> getFinanceVPUsers(final String businessUnit,
            final String department, final String subDepartment, final String specificDepartment) {
        throw new CMSException("Error in fetching Finance VP users info.");
    }

    @Override
    public UserManagementClientImpl.Response<List<UserDTO>> getFinanceManagerUsers(final String businessUnit,
            final String department, final String subDepartment, final String specificDepartment) {
        throw new CMSException("Error in fetching Finance Manager users info.");
    }

    public UserManagementClientImpl.Response<List<LdapUser>> getDortavikFinanceUsers(final String groupOU,
            final List<String> groupCN){
        throw new CMSException("Error in fetching Dortavik Finance users info.");
    }

    /**Prime billing**/

    @Override
    public void deleteAddress(final String clientCode, final List<String> addressHash) {
        // The two prime billing methods return void, so throwing is the only way they report a
        // failure to the caller.
        throw new CMSException("Error in delete address trigger in prime billing.");
    }

    @Override
    public void addAddress(final String clientCode) {
        throw new CMSException("Error in add address trigger in prime billing.");
    }

    /**SSO**/

    @Override
    public com.dortavik.oauth2.resource.controller.Response<OAuth2AccessToken> resetToken(MultiValueMap<String, String> parameters) {
        // The parameters map passed to resetToken is never read; the call fails the same way
        // whatever it contains.
        throw new CMSException("Error in resetting SSO token.");
    }

    @Override
    public com.dortavik.oauth2.resource.controller.Response<List<LdapUser>> fetchUsersFromGroup(List<String> groupCn, String groupOu) {
        // UserManagementClientImpl.getDortavikFinanceUsers calls this method, so when it lands
        // here the exception escapes before that method's null-response check runs.
        throw  new CMSException("Error in fetching users by group from ldap.");
    }

    @Override
    public com.dortavik.oauth2.resource.controller.Response<List<LdapUser>> fetchMultipleUsers(List<String> usernames) {
        throw  new CMSException("Error in fetching multiple users by emails../");
    }

    /**Vehicle Tracking**/

    @Override
    public ArrayList<PrimeClientDTO> getPrimeClientsInformation() {
        // Declared to return the concrete ArrayList type, but the method never returns one.
        throw new CMSException("Error in fetching prime client information from vehicle tracking.");
    }

    /**Collection Service**/

    @Override
    public Response<Boolean> isServiceDisabled(final String clientCode, final String serviceType) {
        // Because this throws rather than returning a Response<Boolean>, a failed lookup gives no
        // true or false answer for the client code and service type.
        throw new CMSException("Error in fetching credit limits from collection service.");
    }

    /**Zoom Datastore**/

    @Override
    public com.dortavik.zoom.util.rest.dto.Response<Map<ExternalServiceabilityRequestDto, ExternalServiceabilityResponseDto>> fetchServiceability(
        final String token, final List<ExternalServiceabilityRequestDto> requests) {
        // The token and the request list are ignored, so an empty list fails the same way as a
        // full one.
        throw new CMSException("Error in fetching serviceability from zoom datastore.");
    }
}
