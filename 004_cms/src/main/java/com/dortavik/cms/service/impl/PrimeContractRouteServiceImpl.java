/*
 * Manages the contract routes of a client contract. It creates, edits, soft-deletes and reads
 * them, keeps a round trip as a linked pair of rows, and moves routes through approval statuses. A
 * round trip is two ROUND_TRIP rows: the forward leg's roundTripRefId holds the return leg's id,
 * and the return leg's ref is null; most readers below use that rule to tell the legs apart.
 * Writes first validate and normalise the request, then build entities keyed by a
 * contractRouteHash, assign sequence-based codes and save. They then resolve date overlaps with
 * same-hash routes by discarding, trimming or shifting them. Status changes go through the entity
 * approval service, then overlap handling and an automatic expire/activate check that temporarily
 * runs as a system user in UserContext.
 */
package com.dortavik.cms.service.impl;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.client.CollectionServiceClient;
import com.dortavik.cms.constants.ContractStatus;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.PrimeContractRouteStatus;
import com.dortavik.cms.constants.TripType;
import com.dortavik.cms.dao.impl.PrimeContractRouteDaoImpl;
import com.dortavik.cms.dtos.PrimeContractRouteRequestDTO;
import com.dortavik.cms.entity.mysql.ClientContract;
import com.dortavik.cms.entity.mysql.PrimeContractRoute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteAttribute;
import com.dortavik.cms.entity.mysql.PrimeContractRouteDetail;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mysql.ClonedRouteStatusRepository;
import com.dortavik.cms.repository.mysql.EntityActionLedgerRepositoryTemp;
import com.dortavik.cms.repository.mysql.PrimeContractRouteAttributeRepository;
import com.dortavik.cms.repository.mysql.PrimeContractRouteRepository;
import com.dortavik.cms.service.ClientContractService;
import com.dortavik.cms.service.ClientPropertiesService;
import com.dortavik.cms.service.ClientService;
import com.dortavik.cms.service.ContractSampleDocumentService;
import com.dortavik.cms.service.DocumentsUploadService;
import com.dortavik.cms.service.MetaStoreService;
import com.dortavik.cms.service.PrimeContractRouteService;
import com.dortavik.cms.service.RemarkService;
import com.dortavik.cms.service.SequenceService;
import com.dortavik.cms.service.notification.PrimeContractRoutesNotificationService;
import com.dortavik.cms.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.entity.mysql.base.BaseEntity;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import com.dortavik.cms.constants.Role;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.IndentPrimeContractRouteDTO;
import com.dortavik.cms.dtos.IndentPrimeContractRouteDetailDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoRequestDTO;
import com.dortavik.cms.entity.mongo.ClientProperties;
import com.dortavik.cms.utils.Constants;
import com.dortavik.finance.context.UserContext;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import java.util.Comparator;
import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.dtos.ClientRouteInfoDTO;
import com.dortavik.cms.dtos.PrimeIndentInfoResponseDTO;
import com.dortavik.cms.dtos.RouteInfoDto;
import com.dortavik.cms.dtos.RouteRecommendationRequestDTO;
import com.dortavik.cms.dtos.RouteRecommendationResponseDTO;
import com.dortavik.cms.entity.mysql.Client;
import com.dortavik.cms.entity.mysql.ClientContractAttribute;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.MultiplePickupDeliveryApplicability;
import java.math.BigDecimal;
import java.math.BigInteger;
import org.springframework.data.domain.PageRequest;
import com.dortavik.cms.constants.DieselRateDerivation;
import com.dortavik.cms.dtos.ContractRouteAttributeDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDTO;
import com.dortavik.cms.dtos.PrimeContractRouteDetailDTO;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.pojo.EntityAction;
import java.math.RoundingMode;
import org.springframework.data.util.Pair;
import org.springframework.util.StringUtils;
import com.google.common.collect.Sets;
import com.dortavik.cms.constants.ContractAttributeKey;
import com.dortavik.cms.constants.ContractAttributeValue;
import com.dortavik.cms.constants.RouteAttributeKey;
import com.dortavik.cms.constants.RouteAttributeValue;
import com.dortavik.cms.dtos.RouteDetailsDTO;
import com.dortavik.cms.enums.CMSEntityType;
import com.dortavik.cms.enums.GVWChargeBasis;
import com.dortavik.cms.pojo.PrimeContractRouteStatusPojo;
import java.util.Optional;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import com.dortavik.cms.constants.DieselRateSource;
import com.dortavik.cms.enums.FuelSurchargeBenefit;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.DieselMasterDTO;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.ACTIVE;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.APPROVED;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.DISCARDED;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.EXPIRED;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.PENDING_CONTRACT_APPROVAL;
import static com.dortavik.cms.constants.PrimeContractRouteStatus.REJECTED;
import com.dortavik.cms.entity.mysql.ClonedRouteStatus;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.entity.mysql.EntityActionLedger;
import com.dortavik.meta.dtos.CityDTO;
import dto.ContractRouteDTO;
import dto.ContractRouteDTO.ContractDTO;
import dto.ContractRouteDTO.RouteDTO;
import org.springframework.scheduling.annotation.Async;
import com.dortavik.cms.dtos.ContractDocumentDTO;
import com.dortavik.cms.dtos.ContractOneWayRouteExportDTO;
import com.dortavik.cms.dtos.PilotAppInfoResponseDTO;
import com.dortavik.cms.dtos.RouteExtensionParamDTO;
import com.dortavik.cms.entity.mongo.ContractSampleDocument;
import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.SerializationUtils;

/**
 * Apart from its injected collaborators the bean holds no mutable state of its own. Per-call state
 * lives in UserContext.current(), which several methods switch to a system user and role while
 * they run.
 */
@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

	private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteServiceImpl.class);

	/**
	 * Upper bound for the page size accepted by getClientRouteInfo. Any requested size outside
	 * 1..MAX_PAGE_SIZE is replaced by DEFAULT_PAGE_SIZE.
	 */
	public static final int MAX_PAGE_SIZE = 500;
    public static final int DEFAULT_PAGE_SIZE = 200;
	/**
	 * Route attribute names that make up the fuel surcharge setup. ignoreFSCAttributes drops every
	 * attribute named here, except FUEL_SURCHARGE_APPLICABILITY when its value is NOT_APPLICABLE.
	 */
	private static final Set<String> fscAttributes = new HashSet<>(Arrays
			.asList("DIESEL_RATE_AS_ON_DATE", "DIESEL_PRICE", "DIESEL_RATE_DERIVATION", "DIESEL_RATE_SOURCE",
					"FUEL_SURCHARGE", "CUSTOM_CLAUSE", "FUEL_SURCHARGE_APPLICABILITY", "CITIES_FOR_DIESEL_RATE",
					"CLAUSE_TYPE", "FUEL_COMPONENT_IN_PERCENTAGE", "VEHICLE_TYPE_FOR_MILEAGE", "MILEAGE_PER_VEHICLE_TYPE",
					"BILLING_DIESEL_RATE", "DIESEL_BILLING_PERIOD", "TOLERANCE_AMOUNT", "DAY_OF_DIESEL_BILLING_PERIOD",
					"TOLERANCE_BAND", "TOLERANCE_TYPE"));

	@Autowired
	private PrimeContractRouteRepository primeContractRouteRepository;

	@Autowired
    private PrimeContractRouteAttributeRepository primeContractRouteAttributeRepository;

	@Autowired
	private PrimeContractRouteDaoImpl primeContractRouteDaoImpl;

	@Autowired
    private EntityApprovalService entityApprovalService;

	@Autowired
    private RemarkService remarkService;

	@Autowired
    private DocumentsUploadService documentsUploadService;

	@Autowired
    private ClientContractService clientContractService;

	@Autowired
	private ClientService clientService;

	@Autowired
    private ICacheFactory cacheFactory;

	@Autowired
	private MetaStoreService metaStoreService;

	@Autowired
	private PrimeContractRoutesNotificationService primeContractRoutesNotificationService;

	@Autowired
    private ClientPropertiesService clientPropertiesService;

	@Autowired
    private SequenceService sequenceService;

	@Autowired
    private CollectionServiceClient collectionServiceClient;

	@Autowired
	private ContractOneWayRouteExportService contractOneWayRouteExportService;

	@Autowired
	private EntityActionLedgerRepositoryTemp entityActionLedgerRepositoryTemp;

	@Autowired
	private ClonedRouteStatusRepository clonedRouteStatusRepository;

	@Autowired
	private ContractSampleDocumentService contractSampleDocumentService;

	/**
	 * Lists every active route of the contract as request DTOs: one per one-way route and one per
	 * round trip. A round trip pairs its forward leg, which carries roundTripRefId, with the
	 * return leg taken from an id map built from the same query result, so no second lookup is
	 * made. Throws CMSException when the contract code is unknown.
	 */
	@Transactional
	@Override
	public List<PrimeContractRouteRequestDTO> getAllContractRoutes(String contractCode) {
		ClientContract clientContract = clientContractService.getClientContract(contractCode);
		if (clientContract != null) {
			List<PrimeContractRouteRequestDTO> primeContractRouteRequestDTOList = new ArrayList<>();

			List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository
					.findByContractIdAndIsActive(clientContract.getId(), Boolean.TRUE);

			// Indexed by entity id so each forward leg can find its return leg in memory. A return
			// leg that is not an active row of this contract resolves to null, which leaves the
			// round-trip slot empty.
			Map<Long, PrimeContractRoute> primeContractRouteMap = primeContractRouteList.stream()
				.collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

			for (PrimeContractRoute primeContractRoute : primeContractRouteList) {
				PrimeContractRoute roundTripPrimeContractRoute = null;
				// Return legs are ROUND_TRIP rows with no roundTripRefId. They are skipped here
				// because each one is emitted together with the forward leg that points at it.
				if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name())) {
					if (primeContractRoute.getRoundTripRefId() == null) { continue; } else {
						roundTripPrimeContractRoute = primeContractRouteMap.get(primeContractRoute.getRoundTripRefId());
					}
				}
				primeContractRouteRequestDTOList.add(convertToPrimeContractRouteTripTypeDTO(primeContractRoute,
						roundTripPrimeContractRoute, clientContract.getCode(), null));
			}

			return primeContractRouteRequestDTOList;
		} else {
			throw new CMSException("No contract exist with contract code : " + contractCode);
		}
	}

	/**
	 * Routes of the given contracts that are flagged forceExpire, are active rows, and are not
	 * already EXPIRED or DISCARDED.
	 */
	@Transactional
	@Override
	public List<PrimeContractRoute> getRoutesToForceExpire(List<Long> clientContractId) {
		return this.primeContractRouteRepository.findByContractIdInAndStatusNotInAndForceExpireIsTrueAndIsActive(clientContractId,
			Arrays.asList(PrimeContractRouteStatus.EXPIRED, PrimeContractRouteStatus.DISCARDED), Boolean.TRUE);
	}

	/**
	 * Every active row of the contract except EXPIRED and DISCARDED ones. This is the set
	 * updateForceExpiryOfRoutes works on.
	 */
	@Transactional
	@Override
	public List<PrimeContractRoute> getUnexpiredRoutesOfContract(ClientContract clientContract) {
		return this.primeContractRouteRepository.findByContractIdAndStatusNotInAndIsActive(clientContract.getId(),
			Arrays.asList(PrimeContractRouteStatus.EXPIRED, PrimeContractRouteStatus.DISCARDED), Boolean.TRUE);
	}

	/**
	 * Aligns route force-expiry flags with a new contract expiry and reports each change by route
	 * code. A route ending after the new expiry gets forceExpire set and maps to the new expiry in
	 * millis. A flagged route that now ends on or before it gets the flag cleared. Routes needing
	 * no change are absent from the map. Flags are set on the loaded entities only; this method
	 * makes no save call itself.
	 */
	@Transactional
	@Override
	public Map<String, Long> updateForceExpiryOfRoutes(ClientContract clientContract, DateTime newExpiryTimestamp) {
		Map<String, Long> routeCodeToForceExpiry = new HashMap<>();
		List<PrimeContractRoute> routes = this.getUnexpiredRoutesOfContract(clientContract);
		if (!CollectionUtils.isEmpty(routes)) {
			routes.forEach(r -> {
				// Example with day numbers: the new expiry is day 30. An unflagged route expiring
				// on day 40 is flagged and mapped to day 30's millis. A flagged route expiring on
				// day 20 is unflagged. A route expiring exactly on day 30 is not after it, so it
				// takes the else branch.
				if (r.getRouteExpiryDate().isAfter(newExpiryTimestamp)) {
					if ((r.getForceExpire() == null) || (!r.getForceExpire())) {
						// if the route is not force expired, and if the route expiry is after the new contract expiry,
						// then force expire the route on the new contract expiry
						r.setForceExpire(Boolean.TRUE);
						routeCodeToForceExpiry.put(r.getCode(), newExpiryTimestamp.getMillis());
					}
				} else if ((r.getForceExpire() != null) && (r.getForceExpire())) {
					// if the route is already force expired, and if new contract expiry is after route expiry, remove force expiry
					r.setForceExpire(Boolean.FALSE);
					// Long.MIN_VALUE marks a cleared force expiry in the returned map, so callers
					// can tell it apart from a real expiry timestamp.
					routeCodeToForceExpiry.put(r.getCode(), Long.MIN_VALUE);
				}
			});
		}
		return routeCodeToForceExpiry;
	}

	/**
	 * Paged search of a contract's active routes by any mix of trip type, route hash, freight
	 * types, statuses, route code and vehicle type. The total comes from a separate count query
	 * with the same filters. The page itself may yield fewer DTOs than rows, because rows for
	 * forward legs of round trips are skipped below and their pair is emitted through the return
	 * leg. Throws CMSException for an unknown contract code.
	 */
	@Override
	public PaginatedResponse<PrimeContractRouteRequestDTO> getAllContractRoutesAndSearch(
			String contractCode, TripType tripType, String routeDetailHash, List<FreightType> freightTypeList, List<PrimeContractRouteStatus> statusList,
			String routeCode, String vehicleType, Integer pageNumber, Integer pageSize) {
		Map<Long, PrimeContractRoute> primeContractRoundTripParentRouteMap = new HashMap<>();

		ClientContract clientContract = clientContractService.getClientContract(contractCode);
		if (clientContract != null) {
			// Counted before the page is read, so the total reflects all matching rows and not
			// only those turned into DTOs.
			Long totalNoObjects = primeContractRouteDaoImpl.getTotalNumberOfElements(clientContract.getId(), tripType, routeDetailHash,
					freightTypeList, statusList, Boolean.TRUE, routeCode, vehicleType);
			List<PrimeContractRouteRequestDTO> primeContractRouteRequestDTOList = new ArrayList<>();
			List<PrimeContractRoute> primeContractRouteList = primeContractRouteDaoImpl.getPrimeContractRoutesByContract(clientContract.getId(),
					tripType, routeDetailHash, freightTypeList, statusList, Boolean.TRUE, routeCode, vehicleType, pageNumber, pageSize);

			// The parent map is needed only when round-trip rows can appear in the page, that is
			// when no trip type or ROUND_TRIP was requested.
			if (tripType == null || tripType.equals(TripType.ROUND_TRIP)) {
				List<PrimeContractRoute> primeContractRoundTripParentRouteList = primeContractRouteRepository.findByContractIdAndRoundTripRefIdIsNotNullAndIsActive(
						clientContract.getId(), Boolean.TRUE);
				// Maps each return leg's id to the forward leg that references it.
				// Collectors.toMap throws IllegalStateException if two active forward legs of the
				// contract carry the same roundTripRefId.
				primeContractRoundTripParentRouteMap = primeContractRoundTripParentRouteList.stream()
						.collect(Collectors.toMap(PrimeContractRoute::getRoundTripRefId, Function.identity()));
			}

			for (PrimeContractRoute primeContractRoute : primeContractRouteList) {
				PrimeContractRoute oneWayTripPrimeContractRoute = null;
				PrimeContractRoute roundTripPrimeContractRoute = null;
				// A ROUND_TRIP row is kept only when it is a return leg, i.e. its id is referenced
				// by a forward leg. The DTO then gets that forward leg in the one-way slot and
				// this row in the round-trip slot. One-way routes fill only the one-way slot.
				if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name())) {
					if (!primeContractRoundTripParentRouteMap.containsKey(primeContractRoute.getId())) { continue; } else {
						oneWayTripPrimeContractRoute = primeContractRoundTripParentRouteMap.get(primeContractRoute.getId());
						roundTripPrimeContractRoute = primeContractRoute;
					}
				} else { oneWayTripPrimeContractRoute = primeContractRoute; }

				primeContractRouteRequestDTOList.add(convertToPrimeContractRouteTripTypeDTO(oneWayTripPrimeContractRoute,
						roundTripPrimeContractRoute, clientContract.getCode(), null));
			}
			// pageNumber and pageSize are unboxed here, so callers must pass non-null values.
			return new PaginatedResponse(primeContractRouteRequestDTOList, totalNoObjects.longValue(), pageNumber.intValue(),
					pageSize.intValue());
		} else {
			throw new CMSException("No contract exist with contract code : " + contractCode);
		}
	}

	/**
	 * Loads one active route by code together with its contract and active attributes. For a
	 * forward round-trip leg the return leg is loaded by its ref id. For a return leg, meaning
	 * ROUND_TRIP with no ref, the DTO is built from the return leg itself with an empty round-trip
	 * slot, and its attributes are read from the forward leg's code instead. Throws CMSException
	 * when the route, its contract or a return leg's forward leg is missing.
	 */
	@Override
	public PrimeContractRouteRequestDTO getPrimeContractRoute(String primeContractRouteCode) {
		PrimeContractRoute primeContractRoute = primeContractRouteRepository.findByCodeAndIsActive(primeContractRouteCode, Boolean.TRUE);
		PrimeContractRoute roundTripPrimeContractRoute = null;

		if (primeContractRoute == null) {
			throw new CMSException("No contract route exist with route code : " + primeContractRouteCode);
		}

		ClientContract clientContract = clientContractService.getClientContract(primeContractRoute.getContractId());
		if (clientContract == null) {
			throw new CMSException("No contract exist with contract id : " + primeContractRoute.getContractId());
		}

		// get route attributes if present or else it will be empty
        List<PrimeContractRouteAttribute> attributes = primeContractRouteAttributeRepository
                .findByPrimeContractRouteCodeEqualsAndIsActiveIsTrue(primeContractRoute.getCode());

		if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name()) && primeContractRoute.getRoundTripRefId() != null) {
			roundTripPrimeContractRoute = primeContractRouteRepository.findById(primeContractRoute.getRoundTripRefId()).orElse(null);
		} else if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name()) && primeContractRoute.getRoundTripRefId() == null) {
			// Finds the forward leg by matching its roundTripRefId against this return leg's id.
			PrimeContractRoute forwardTrip = primeContractRouteRepository.findByRoundTripRefIdEqualsAndIsActiveIsTrue(primeContractRoute.getId());
			if(forwardTrip == null) {
			    throw new CMSException(String.format("No forward trip found for route: [%s]", primeContractRoute.getCode()));
            }
            // once if we get forward trip, fetch the attributes and set them in respective dto
            attributes = primeContractRouteAttributeRepository.findByPrimeContractRouteCodeEqualsAndIsActiveIsTrue(forwardTrip.getCode());
		}

		return convertToPrimeContractRouteTripTypeDTO(primeContractRoute, roundTripPrimeContractRoute, clientContract.getCode(), attributes);
	}

	/**
	 * Creates a route in NOT_SUBMITTED status, or a linked forward and return pair for ROUND_TRIP.
	 * The order matters. Validation may rewrite the DTO, for example by clearing SPOT charges or
	 * dropping FSC or GVW attributes, before conversion reads it. Codes must exist before ledger
	 * entries, remark links and attributes use them. The routes must be saved, which gives them
	 * ids, before overlap queries and document uploads refer to them.
	 */
	@Transactional
	@Override
	public PrimeContractRouteRequestDTO createPrimeContractRoute(PrimeContractRouteRequestDTO pcrTripTypeDTO) {
		ClientContract clientContract = clientContractService.getClientContract(pcrTripTypeDTO.getContractCode());
		if (clientContract != null) {
			// isUpdate false makes GVW_APPLICABILITY mandatory for non-SPOT routes.
			validatePrimeRouteTripTypeDto(pcrTripTypeDTO, clientContract, false);
		} else {
			throw new CMSException("No contract exist with contract code : " + pcrTripTypeDTO.getContractCode());
		}

		// Convert PrimeContractRouteRequestDTO to PrimeContractRoute
        PrimeContractRoute forwardRoute = new PrimeContractRoute();
		// Dates, trip type, freight type and diesel settings come from the request itself.
		// Charges, basis, TAT, vehicle type and nodes come from the one-way leg DTO.
		forwardRoute = convertToPrimeContractRoute(forwardRoute, pcrTripTypeDTO, pcrTripTypeDTO.getPrimeContractRouteDTOOneWay(),
				clientContract.getId(), clientContract.getClient().getCode(), cacheFactory.getVehicleTypesCodesMap(),
				clientContract.getServiceType(), PrimeContractRouteStatus.NOT_SUBMITTED);

		PrimeContractRoute returnRoute = null;
		// Only ROUND_TRIP requests get a return leg. For other trip types returnRoute stays null,
		// and every later step treats the route as one-way.
		if (pcrTripTypeDTO.getTripType().equals(TripType.ROUND_TRIP)) {
			returnRoute = convertToPrimeContractRoute(new PrimeContractRoute(), pcrTripTypeDTO,
                pcrTripTypeDTO.getPrimeContractRouteDTORoundTrip(), clientContract.getId(), clientContract.getClient().getCode(),
                cacheFactory.getVehicleTypesCodesMap(), clientContract.getServiceType(), PrimeContractRouteStatus.NOT_SUBMITTED);
		}

		// The return leg is saved first so its generated id can be stored in the forward leg's
		// roundTripRefId before the forward leg is saved.
		assignCodesAndCreateRoute(forwardRoute, returnRoute, clientContract);

		// A new route is compared only with pending, rejected and not-submitted routes of the same
		// hash. ACTIVE and APPROVED routes are not trimmed or discarded at creation.
		overlappingRoutesHandling(forwardRoute, returnRoute, getNonApprovedStatuses());

		// Associate remarks and documents with newly made entities
		if (pcrTripTypeDTO.getRemarksIds() != null && pcrTripTypeDTO.getRemarksIds().size() > 0) {
			remarkService.associateWithEntity(pcrTripTypeDTO.getRemarksIds(), EntityType.ROUTE.toString(),
					forwardRoute.getCode(), forwardRoute.getStatus().toString());
		}

		// Documents are filed under the forward leg's id. Only a non-null base URL is stored, and
		// that needs a second save because the route was already persisted above.
		String attachmentUrl = documentsUploadService.uploadEntityDocuments(pcrTripTypeDTO.getAttachmentFileNamePathMaps(),
				forwardRoute.getId(), EntityType.ROUTE.name());
		if (null != attachmentUrl) {
			forwardRoute.setAttachmentBaseUrl(attachmentUrl);
			primeContractRouteRepository.save(forwardRoute);
		}
		// handle the route attributes and save them
        List<PrimeContractRouteAttribute> attributes = convertToRouteAttributes(pcrTripTypeDTO, forwardRoute);
		// For a round trip the same attribute DTOs are stored twice, once under each leg's code.
		// convertToRouteAttributes builds fresh entities on each call, so the two sets are
		// separate rows.
		if (TripType.ROUND_TRIP.equals(pcrTripTypeDTO.getTripType())) {
			attributes.addAll(convertToRouteAttributes(pcrTripTypeDTO, returnRoute));
		}
		// saveAll is skipped when the request carried no attributes.
		if (attributes.size() > 0) {
		    primeContractRouteAttributeRepository.saveAll(attributes);
        }

		// Convert to PrimeContractRouteRequestDTO
		return convertToPrimeContractRouteTripTypeDTO(forwardRoute, returnRoute, clientContract.getCode(), attributes);
	}

	/**
	 * Updates a route by code. The caller needs the role that isUpdateAuthorized requires for the
	 * route's current status. The request's contract must exist and must not be DISCARDED,
	 * EXPIRED, REJECTED or DRAFTED. The forward code's active attributes are soft-deleted and
	 * replaced by the request's attributes under the forward code. Both legs and the old and new
	 * attribute rows are saved at the end.
	 */
	@Transactional
	@Override
	public PrimeContractRouteRequestDTO updatePrimeContractRoute(String primeContractRouteCode,
																 PrimeContractRouteRequestDTO pcrTripTypeDTO) {
		PrimeContractRoute forwardRoute = primeContractRouteRepository
				.findByCodeAndIsActive(primeContractRouteCode, Boolean.TRUE);
		if (forwardRoute == null) {
			throw new CMSException("No contract route exist with route code : " + primeContractRouteCode);
		}
		// The authorization check applies to every update, whether or not the request changes the
		// status.
		if (!isUpdateAuthorized(forwardRoute)) {
			log.info("Update is not authorized for contract route : {}", forwardRoute.getCode());
			throw new CMSException("Contract Route Update is not authorized");
		}

		// The contract is resolved from the request's contract code, not from the route's own
		// contractId.
		ClientContract clientContract = clientContractService.getClientContract(pcrTripTypeDTO.getContractCode());
		if (clientContract == null || CommonUtils.equalsAny(clientContract.getStatus(),
				ContractStatus.DISCARDED, ContractStatus.EXPIRED, ContractStatus.REJECTED, ContractStatus.DRAFTED)) {
			throw new CMSException("Contract is not in the correct state. Please get is approved.");
		}

		validatePrimeRouteTripTypeDto(pcrTripTypeDTO, clientContract, true);

		// get the return route of the route
        PrimeContractRoute returnRoute = null;
		// The return leg is read through the forward leg's roundTripRefId only when the request
		// says ROUND_TRIP. It stays null if that leg is inactive.
		if (pcrTripTypeDTO.getTripType().equals(TripType.ROUND_TRIP)) {
			returnRoute = primeContractRouteRepository.findByIdAndIsActive(forwardRoute.getRoundTripRefId(), Boolean.TRUE);
		}

		// doUpdate changes the loaded entities in place. Overlap handling below reads those
		// in-memory values, and the entities are saved after it.
		doUpdate(forwardRoute, returnRoute, pcrTripTypeDTO, clientContract);
		// The overlap set follows the route's current status. Pending, rejected and not-submitted
		// routes are checked against other non-approved routes; ACTIVE and APPROVED ones against
		// ACTIVE, APPROVED and EXPIRED routes.
		overlappingRoutesHandling(forwardRoute, returnRoute, getValidOverlapStatus(forwardRoute.getStatus()));
		// Associate remarks and documents with newly made entities
		if (pcrTripTypeDTO.getRemarksIds() != null && pcrTripTypeDTO.getRemarksIds().size() > 0) {
			remarkService.associateWithEntity(pcrTripTypeDTO.getRemarksIds(), EntityType.ROUTE.toString(),
					forwardRoute.getCode(), forwardRoute.getStatus().toString());
		}

		String attachmentUrl = documentsUploadService.uploadEntityDocuments(pcrTripTypeDTO.getAttachmentFileNamePathMaps(),
				forwardRoute.getId(), EntityType.ROUTE.name());
		if (null != attachmentUrl) {
			forwardRoute.setAttachmentBaseUrl(attachmentUrl);
		}

		// soft delete route attributes from table
        List<PrimeContractRouteAttribute> attributes = primeContractRouteAttributeRepository.findByPrimeContractRouteCodeEqualsAndIsActiveIsTrue(
                forwardRoute.getCode());
        // Old attribute rows are kept but flagged inactive, so readers that filter on isActive see
        // only the new set.
        attributes.forEach(attr -> attr.setIsActive(false));
        // set the fresh attributes to table
        List<PrimeContractRouteAttribute> newAttributes = convertToRouteAttributes(pcrTripTypeDTO, forwardRoute);
        attributes.addAll(newAttributes);
        // save into database
        save(forwardRoute);
        // save returns null without a repository call when returnRoute is null, so one-way routes
        // need no branch here.
        save(returnRoute);
        primeContractRouteAttributeRepository.saveAll(attributes);

		// Convert to PrimeContractRouteRequestDTO
		return convertToPrimeContractRouteTripTypeDTO(forwardRoute, returnRoute, clientContract.getCode(), newAttributes);
	}

	/**
	 * Applies the request to the loaded legs. For an ACTIVE route only the expiry date is taken
	 * over, on both legs, and every other request field is ignored. For any other status all
	 * fields and nodes are overwritten through convertToPrimeContractRoute with a null status. A
	 * null status keeps the current one, and the route hash is recomputed.
	 */
	private void doUpdate(PrimeContractRoute forwardRoute, PrimeContractRoute returnRoute, PrimeContractRouteRequestDTO routeRequestDTO,
                          ClientContract clientContract) {
		if (PrimeContractRouteStatus.ACTIVE.equals(forwardRoute.getStatus())) {
			forwardRoute.setRouteExpiryDate(routeRequestDTO.getRouteExpiryDate());
			if (returnRoute != null) {
			    returnRoute.setRouteExpiryDate(routeRequestDTO.getRouteExpiryDate());
            }
		} else {
			convertToPrimeContractRoute(forwardRoute, routeRequestDTO, routeRequestDTO.getPrimeContractRouteDTOOneWay(),
					clientContract.getId(), clientContract.getClient().getCode(), cacheFactory.getVehicleTypesCodesMap(),
                clientContract.getServiceType(), null);
			if (returnRoute != null) {
			    convertToPrimeContractRoute(returnRoute, routeRequestDTO, routeRequestDTO.getPrimeContractRouteDTORoundTrip(),
                        clientContract.getId(), clientContract.getClient().getCode(), cacheFactory.getVehicleTypesCodesMap(),
                    clientContract.getServiceType(), null);
            }
		}
	}

	/**
	 * Save used for optional return legs: it returns null instead of calling the repository when
	 * given null.
	 */
	@Override
	@Transactional
	public PrimeContractRoute save(PrimeContractRoute primeContractRoute) {
		if (primeContractRoute == null) {
		    return null;
        }
		return primeContractRouteRepository.save(primeContractRoute);
	}

	/**
	 * Soft-deletes one route by code. The route and each of its detail rows are flagged inactive
	 * in memory, and the route is saved. Only this row is touched; a linked leg keeps its own
	 * state. Returns TRUE, or throws CMSException when no active route has the code.
	 */
	@Override
	public Boolean removeContractRoute(String primeContractRouteCode) {
		PrimeContractRoute primeContractRoute = primeContractRouteRepository.findByCodeAndIsActive(primeContractRouteCode, Boolean.TRUE);
		if (primeContractRoute == null) {
			throw new CMSException("No contract route exist with route code : " + primeContractRouteCode);
		}

		primeContractRoute.setIsActive(Boolean.FALSE);

		List<PrimeContractRouteDetail> primeContractRouteDetailList = primeContractRoute.getPrimeContractRouteDetail();
		if (!CollectionUtils.isEmpty(primeContractRouteDetailList)) {
			primeContractRouteDetailList.forEach(c -> c.setIsActive(Boolean.FALSE));
		}

		primeContractRouteRepository.save(primeContractRoute);

		return Boolean.TRUE;
	}

	/**
	 * Handles routes overlapping the given forward and return route, considering only the applicable statuses.
	 * @param forwardRoute
	 * @param returnRoute
	 * @param applicableStatuses
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void overlappingRoutesHandling(PrimeContractRoute forwardRoute, PrimeContractRoute returnRoute,
			List<PrimeContractRouteStatus> applicableStatuses) {
		doHandleOverlapped(applicableStatuses, forwardRoute, returnRoute);
	}


  /**
   * Gives each leg a fresh sequence-based code and records an initial ledger entry for it, then
   * saves. The return leg is saved first because its generated id becomes the forward leg's
   * roundTripRefId. The ledger entry needs only code and status, so it can come before the save.
   */
  private void assignCodesAndCreateRoute(PrimeContractRoute forwardRoute,
                                         PrimeContractRoute returnRoute, ClientContract clientContract) {
    assignRouteCodes(forwardRoute, returnRoute, clientContract);
    createRouteLedger(forwardRoute);
    if (returnRoute != null) {
      returnRoute = save(returnRoute);
      forwardRoute.setRoundTripRefId(returnRoute.getId());
      createRouteLedger(returnRoute);
    }
    save(forwardRoute);
  }

  /**
   * Finds routes whose dates overlap the given route in the applicable statuses and resolves each
   * one against it. One-way routes are matched by their own hash, round trips by both legs'
   * hashes. For round trips the matching return legs are then fetched, so both legs of every
   * overlapped pair are changed alike. When nothing overlaps, the method returns without writes.
   */
  private void doHandleOverlapped(List<PrimeContractRouteStatus> applicableStatuses,
                                  PrimeContractRoute forwardRoute, PrimeContractRoute returnRoute) {
    List<PrimeContractRoute> overlappedForwardRoutes = new ArrayList<>();
    if (returnRoute==null) {
      overlappedForwardRoutes = this.getOverlappingContractRoutes(applicableStatuses, forwardRoute);
    }
    else {
      overlappedForwardRoutes = this.getForwardOverlappingRoutesForRoundTrips(applicableStatuses,
          forwardRoute, returnRoute);
    }
    if (CollectionUtils.isEmpty(overlappedForwardRoutes)){
      return;
    }

    // If its a round trip
    Map<Long, PrimeContractRoute> forwardToReturnOverlappedRoutes = new HashMap<>();
    // Return legs are fetched in one query from the overlapped forward legs' ref ids and paired
    // back to their forward leg by ref id. A pair whose return leg is not an active row maps to
    // null, and then only the forward leg is changed.
    if (returnRoute != null) {
      // Fetch Overlapped Return Routes as well
      List<PrimeContractRoute> overlappedReturnRoutes
          = primeContractRouteRepository.findByIdInAndIsActiveIsTrue(overlappedForwardRoutes.stream()
          .map(PrimeContractRoute::getRoundTripRefId).collect(Collectors.toList()));
      Map<Long, PrimeContractRoute> idToOverlappedReturnRoute =
          overlappedReturnRoutes.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
      overlappedForwardRoutes.forEach(fr -> forwardToReturnOverlappedRoutes.put(fr.getId(), idToOverlappedReturnRoute.get(fr.getRoundTripRefId())));
    }

    // Example with day numbers, where the new route covers days 10 to 20. An old route on days 12
    // to 18 is shadowed and discarded. One on days 10 to 25 overlaps on the left and now starts
    // just after day 20. One on days 5 to 15 starts earlier, so it now ends just before day 10.
    for (PrimeContractRoute forwardOverlapped : overlappedForwardRoutes) {
      // New route fully covers the old one: discard the old route
      if (newShadowsOld(forwardRoute, forwardOverlapped)){
        // The discard runs with systemApproved true, so the approval service sees the system role
        // rather than only the caller's own roles.
        updateRouteStatusAndHandleOverlaps(PrimeContractRouteStatus.DISCARDED,
            forwardOverlapped, forwardToReturnOverlappedRoutes.get(forwardOverlapped.getId()), "Shadowed by Route " + forwardRoute.getCode(), true);
      }
      else if (overlapsOnLeft(forwardRoute, forwardOverlapped)) {
        // Reached only when the new route starts on or before the old one but ends before it, so
        // the old route keeps its tail.
        updateRouteEffectiveDate(forwardOverlapped, forwardToReturnOverlappedRoutes.get(forwardOverlapped.getId()), forwardRoute);
      } else {
        // Update End Date Of Old Contract
        updateRouteExpiryDate(forwardOverlapped, forwardToReturnOverlappedRoutes.get(forwardOverlapped.getId()), forwardRoute);
      }
    }
  }

  /**
   * Moves the overlapped pair's start to Constants.ONE milliseconds after the overlapper's expiry
   * and saves both legs. If the moved route was ACTIVE or APPROVED and now starts in the future,
   * it is set to APPROVED under the system role, marking it as not yet started.
   */
  private void updateRouteEffectiveDate(PrimeContractRoute forwardOverlapped,
                                        PrimeContractRoute returnOverlapped, PrimeContractRoute overlapper) {

    DateTime newEffectiveDate = (new DateTime(overlapper.getRouteExpiryDate())).plusMillis(Constants.ONE);

    forwardOverlapped.setRouteEffectiveDate(newEffectiveDate);

    // Save routes
    save(forwardOverlapped);
    if (returnOverlapped != null) {
      returnOverlapped.setRouteEffectiveDate(newEffectiveDate);
      save(returnOverlapped);
    }

    // An APPROVED route passes through the same call, asking the approval service for an APPROVED
    // to APPROVED transition.
    if (CommonUtils.equalsAny(forwardOverlapped.getStatus(), PrimeContractRouteStatus.ACTIVE,
        PrimeContractRouteStatus.APPROVED) &&
        newEffectiveDate.isAfter(DateTime.now())) {
      updateStatusForForwardAndReturn(forwardOverlapped, returnOverlapped,
          PrimeContractRouteStatus.APPROVED, "Route is overlapped by " + overlapper.getCode(), true);
    }
  }

  /**
   * Moves the overlapped pair's end to Constants.ONE milliseconds before the overlapper's start
   * and saves both legs. If that end is already in the past and the route is not EXPIRED or
   * DISCARDED, it is closed under the system role: ACTIVE or APPROVED routes become EXPIRED, and
   * any other status becomes DISCARDED.
   */
  private void updateRouteExpiryDate(PrimeContractRoute forwardOverlapped,
                                     PrimeContractRoute returnOverlapped, PrimeContractRoute overlapper) {

    DateTime newExpiryDate = (new DateTime(overlapper.getRouteEffectiveDate())).minusMillis(Constants.ONE);

    forwardOverlapped.setRouteExpiryDate(newExpiryDate);

    // Save routes
    save(forwardOverlapped);
    if (returnOverlapped != null) {
      returnOverlapped.setRouteExpiryDate(newExpiryDate);
      save(returnOverlapped);
    }

    if (newExpiryDate.isBefore(DateTime.now()) &&
        !CommonUtils.equalsAny(forwardOverlapped.getStatus(), PrimeContractRouteStatus.DISCARDED,
            PrimeContractRouteStatus.EXPIRED)) {
      if (CommonUtils.equalsAny(forwardOverlapped.getStatus(), PrimeContractRouteStatus.ACTIVE,
          PrimeContractRouteStatus.APPROVED)) {
        updateStatusForForwardAndReturn(forwardOverlapped, returnOverlapped,
            PrimeContractRouteStatus.EXPIRED, "Route is overlapped and expired by " + overlapper.getCode(), true);
      }
      else {
        updateStatusForForwardAndReturn(forwardOverlapped, returnOverlapped,
            PrimeContractRouteStatus.DISCARDED, "Route is overlapped and discarded by " + overlapper.getCode(), true);

      }
    }

  }

  /**
   * Each leg's code comes from constructNewCode, which takes one value of the contract's route
   * sequence. A round trip therefore consumes two sequence values.
   */
  private void assignRouteCodes(PrimeContractRoute primeContractRouteOneWay,
                                PrimeContractRoute primeContractRouteRoundTrip, ClientContract clientContract) {
    primeContractRouteOneWay.setCode(constructNewCode(clientContract,
        primeContractRouteOneWay.getFreightType(), primeContractRouteOneWay.getTripType()));

    if (primeContractRouteRoundTrip != null) {
      primeContractRouteRoundTrip.setCode(constructNewCode(clientContract,
          primeContractRouteRoundTrip.getFreightType(), primeContractRouteRoundTrip.getTripType()));
    }
  }

  /**
   * Switches the current user context to the username "SYSTEM" and adds ROLE_CMS_SYSTEM_SERVICE to
   * its role set. It returns the previous username so removeSystemRole can restore it. The
   * context's role set must be non-null and modifiable.
   */
  private String addSystemRole() {
    String oldUserName = UserContext.current().getUsername();

    UserContext.current().getAccessRoleSet().add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
    UserContext.current().setUsername("SYSTEM");
    return oldUserName;
  }

  /**
   * Undoes addSystemRole: restores the given username and removes the system role from the role
   * set.
   */
  private void removeSystemRole(String oldUserName) {
    UserContext.current().setUsername(oldUserName);
    UserContext.current().getAccessRoleSet().remove(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
  }

  /**
   * True when the overlapper starts on or before the overlapped route. Equal start instants count
   * as overlapping on the left.
   */
  private boolean overlapsOnLeft(PrimeContractRoute overlapper, PrimeContractRoute overlapped) {
    return overlapper.getRouteEffectiveDate().isBefore(overlapped.getRouteEffectiveDate()) ||
        overlapper.getRouteEffectiveDate().isEqual(overlapped.getRouteEffectiveDate());
  }

  /**
   * Queries overlapping routes that share this route's hash, in the given statuses, within its
   * effective and expiry dates. An unsaved route has no id, so -1 is passed in place of the id and
   * of the ref id.
   */
  private List<PrimeContractRoute> getOverlappingContractRoutes(
      List<PrimeContractRouteStatus> pcrStatus, PrimeContractRoute primeContractRoute) {
    return primeContractRouteRepository.getOverlappingRoutesForClient(
        primeContractRoute.getId() != null ? primeContractRoute.getId(): -1,
        primeContractRoute.getRoundTripRefId() != null ? primeContractRoute.getRoundTripRefId() : -1,
        primeContractRoute.getContractRouteHash(), pcrStatus,
        primeContractRoute.getRouteEffectiveDate(), primeContractRoute.getRouteExpiryDate());
  }

  /**
   * Round-trip variant: passes both legs' hashes but only the forward leg's dates, and -1 when the
   * forward leg has no id yet.
   */
  private List<PrimeContractRoute> getForwardOverlappingRoutesForRoundTrips(
      List<PrimeContractRouteStatus> applicableStatuses, PrimeContractRoute forwardRoute,
      PrimeContractRoute returnRoute) {
    return primeContractRouteRepository.getOverlappingForwardRoutesForRoundTrips(
        forwardRoute.getId() != null ? forwardRoute.getId(): -1,
        forwardRoute.getContractRouteHash(),
        returnRoute.getContractRouteHash(), applicableStatuses,
        forwardRoute.getRouteEffectiveDate(), forwardRoute.getRouteExpiryDate());
  }

  /**
   * A new route shadows an old one when it starts on or before it and ends on or after it, so it
   * covers the old window completely. Identical windows count as shadowed.
   */
  private boolean newShadowsOld(PrimeContractRoute primeContractRoute, PrimeContractRoute overlapped) {
    DateTime submittedExpiryTimestamp = primeContractRoute.getRouteExpiryDate();
    return this.overlapsOnLeft(primeContractRoute, overlapped) &&
        (submittedExpiryTimestamp.isAfter(overlapped.getRouteExpiryDate()) ||
            submittedExpiryTimestamp.isEqual(overlapped.getRouteExpiryDate()));
  }

  /**
   * Dry run of creation. It validates the request and converts it into unsaved entities. It then
   * lists the codes of pending, rejected and not-submitted routes that would overlap; for round
   * trips the overlapping return legs' codes are included. Nothing is saved, but validation may
   * still rewrite the request DTO.
   */
  @Override
  public List<String> checkOverlappingRouteExistWithDTO(PrimeContractRouteRequestDTO pcrTripTypeDTO) {
    PrimeContractRoute primeContractRoute = new PrimeContractRoute();
    PrimeContractRoute roundTripPrimeContractRoute = null;
    ClientContract clientContract = clientContractService.getClientContract(pcrTripTypeDTO.getContractCode());
    if (clientContract == null) {
      throw new CMSException("No contract exist with contract code : " + pcrTripTypeDTO.getContractCode());
    }

    this.validatePrimeRouteTripTypeDto(pcrTripTypeDTO, clientContract, false);

    primeContractRoute = this.convertToPrimeContractRoute(primeContractRoute, pcrTripTypeDTO,
        pcrTripTypeDTO.getPrimeContractRouteDTOOneWay(), clientContract.getId(), clientContract.getClient().getCode(),
        cacheFactory.getVehicleTypesCodesMap(), clientContract.getServiceType(),
        PrimeContractRouteStatus.NOT_SUBMITTED);

    if (pcrTripTypeDTO.getTripType().equals(TripType.ROUND_TRIP)) {
      roundTripPrimeContractRoute = new PrimeContractRoute();
      roundTripPrimeContractRoute = this.convertToPrimeContractRoute(roundTripPrimeContractRoute, pcrTripTypeDTO,
          pcrTripTypeDTO.getPrimeContractRouteDTORoundTrip(), clientContract.getId(), clientContract.getClient().getCode(),
          cacheFactory.getVehicleTypesCodesMap(),clientContract.getServiceType(),
          PrimeContractRouteStatus.NOT_SUBMITTED);
    }


    // With no saved ids, -1 is passed for them in the overlap queries.
    return fetchOverlappingRoutes(primeContractRoute, roundTripPrimeContractRoute, this.getNonApprovedStatuses());
  }

  /**
   * For each existing route code, lists the codes of ACTIVE, APPROVED or EXPIRED routes that
   * overlap it; round trips include both legs of each hit. The first unknown route or contract
   * aborts the whole call with CMSException. A duplicate input code overwrites its earlier map
   * entry.
   */
  @Override
  public Map<String, List<String>> checkOverlappingRouteExistWithCode(List<String> routeCodes) {
    Map<String, List<String>> overlappedRouteCodeMap = new HashMap<>();
    for (String routeCode : routeCodes){
      List<String> overlappedRouteCodes = new ArrayList<>();
      PrimeContractRoute forwardRoute =
          primeContractRouteRepository.findByCodeAndIsActive(routeCode,Boolean.TRUE);
      if (forwardRoute == null) {
        throw new CMSException("No contract route exist with route code : " + routeCode);
      }
      ClientContract clientContract = clientContractService.getClientContract(forwardRoute.getContractId());
      if (clientContract == null) {
        throw new CMSException("No contract exist with contract id : " + forwardRoute.getContractId());
      }
      PrimeContractRoute returnRoute = null;
      if (forwardRoute.getTripType().name().equals(TripType.ROUND_TRIP.name()) &&
          forwardRoute.getRoundTripRefId() != null) {
        returnRoute = primeContractRouteRepository.findByIdAndIsActive(forwardRoute.getRoundTripRefId(),Boolean.TRUE);
      }
      overlappedRouteCodes.addAll(fetchOverlappingRoutes(forwardRoute, returnRoute,
          this.getApprovedStatuses()));
      overlappedRouteCodeMap.put(routeCode, overlappedRouteCodes);
    }
    return overlappedRouteCodeMap;
  }

  /**
   * Finds candidate routes for each indent. It builds a hash pattern from client code, service
   * type, trip type, vehicle id and the ordered city codes. It then queries ACTIVE or APPROVED
   * routes valid at the placement time and filters them by freight type. Exactly one DTO is added
   * per indent, in input order; an indent whose city list holds a null gets a DTO without route
   * details.
   */
  @Override
  public List<IndentPrimeContractRouteDTO> getContractRouteForIndents(List<PrimeIndentInfoDTO> primeIndentInfoDTOS){

    List<IndentPrimeContractRouteDTO> indentPCRDTOList = new ArrayList<>();

    // Shared counter for the city loop. It is reset to 1 at the start of each indent's loop, so no
    // value carries over between indents.
    int cityListIterator = 0;

    for (PrimeIndentInfoDTO primeIndentInfoDTO : primeIndentInfoDTOS){
      log.info("Fetching contract routes: {}",primeIndentInfoDTO.toString());
      boolean invalidCityList = false;
      IndentPrimeContractRouteDTO indentPrimeContractRouteDTO = new IndentPrimeContractRouteDTO();
      List<IndentPrimeContractRouteDetailDTO> indentPCRDetailList = new ArrayList<>();
      // Service type, trip type and freight type are all derived from indent fields. Trip type and
      // freight type are both converted from the indent's trip type value.
      ServiceType serviceType = CommonUtils.getServiceType(primeIndentInfoDTO.getClientType());
      TripType tripType = CommonUtils.convertPrimeTripType(primeIndentInfoDTO.getTripType());
      FreightType freightType = CommonUtils.convertPrimeFreightType(primeIndentInfoDTO.getTripType());
      // When client properties exist, their client code replaces the indent's and the
      // route-code-mandatory flag is copied. Otherwise the indent's own client code is used. A
      // null client code or trip type is written as '-'.
      ClientProperties cp = clientPropertiesService.getClientProperties(primeIndentInfoDTO.getClientCode());
      String clientCode = null;
      if (cp != null) {
        clientCode = cp.getClientCode();
        if (cp.isRouteCodeMandatory()) {
          indentPrimeContractRouteDTO.setRouteCodeMandatory(true);
        }
      }
      if(clientCode == null){
        clientCode = primeIndentInfoDTO.getClientCode();
      }
      // The layout is client_service_trip, then '%', then the vehicle id, then '_city' for each
      // stop. The '%' sits where createContractRouteHash puts the freight type segment. Example:
      // client C1, ROUND_TRIP, vehicle id V and cities A, A, B give C1_{service}_ROUND_TRIP%V_A_B.
      // A city equal to the one before it is not appended again.
      StringBuilder routeHash = new StringBuilder()
          .append((clientCode!=null)?clientCode:"-")
          .append("_")
          .append(serviceType.name())
          .append("_")
          .append((tripType!=null)?tripType.name():"-")
          .append("%")
          .append(this.getVehicleId(primeIndentInfoDTO));

      // A null first city marks the list invalid. An empty list adds no city segment, and the
      // search still runs.
      if(primeIndentInfoDTO.getCityCodeList().size() > 0){
        if(primeIndentInfoDTO.getCityCodeList().get(0) == null) {
          invalidCityList = true;
        }else {
          routeHash.append("_");
          routeHash.append(primeIndentInfoDTO.getCityCodeList().get(0));
        }
      }
      // Starting at index 1, each city is compared with the previous one. A null city, or an
      // earlier invalid mark, stops the loop and marks the indent invalid.
      for(cityListIterator=1;cityListIterator < primeIndentInfoDTO.getCityCodeList().size();
          cityListIterator++){
        if((primeIndentInfoDTO.getCityCodeList().get(cityListIterator) == null) || invalidCityList){
          invalidCityList = true;
          break;
        }else if(!primeIndentInfoDTO.getCityCodeList().get(cityListIterator - 1).
            contentEquals(primeIndentInfoDTO.getCityCodeList().get(cityListIterator))){
          routeHash.append("_");
          routeHash.append(primeIndentInfoDTO.getCityCodeList().get(cityListIterator));
        }
      }
      // An invalid indent still gets an entry, with no detail list set, so output positions keep
      // matching input positions.
      if(invalidCityList){
        indentPCRDTOList.add(indentPrimeContractRouteDTO);
      } else {
        // Only ACTIVE or APPROVED routes are considered, matched against the indent's placement
        // time.
        List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository
            .getContractRouteWithDateTime(routeHash.toString(),
                Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED),
                primeIndentInfoDTO.getPlacementTime());
        // Sorted by the FreightType enum's declaration order, so the detail list comes out grouped
        // by freight type.
        primeContractRouteList.sort(Comparator.comparing(PrimeContractRoute::getFreightType));

        for (PrimeContractRoute pcr : primeContractRouteList) {
          if (FreightType.REGULAR.equals(freightType) ? !FreightType.REGULAR.equals(pcr.getFreightType()) :
              FreightType.REGULAR.equals(pcr.getFreightType())) {
            //if REGULAR continue if pcr is not REGULAR
            // otherwise, continue if pcr is REGULAR
            continue;
          }
          List<String> cityNames = new ArrayList<>();

          // City names are collected in the stored detail order; they are not re-sorted by
          // sequence here.
          pcr.getPrimeContractRouteDetail().forEach(x -> cityNames.add(x.getContractNodeName()));

          IndentPrimeContractRouteDetailDTO indentPrimeContractRouteDetailDTO =
              IndentPrimeContractRouteDetailDTO.builder()
              .primeContractRouteCode(pcr.getCode())
              .chargeBasis(pcr.getChargeBasis())
              .freightCharge(pcr.getFreightCharges())
              .freightType(pcr.getFreightType().name())
              .cities(cityNames)
              .build();

          indentPCRDetailList.add(indentPrimeContractRouteDetailDTO);
        }
        indentPrimeContractRouteDTO.setIndentPrimeContractRouteDetailDTOS(indentPCRDetailList);
        indentPCRDTOList.add(indentPrimeContractRouteDTO);
      }
    }
    return indentPCRDTOList;
  }

  /**
   * Both overloads read the same five vehicle fields from their DTO and defer to the matcher
   * below.
   */
  private String getVehicleId(PrimeIndentInfoRequestDTO primeIndentInfoDTO){
    return getVehicleId(primeIndentInfoDTO.getVehicleType(), primeIndentInfoDTO.getVehicleLength(),
        primeIndentInfoDTO.getReefer(), primeIndentInfoDTO.getAxle(), primeIndentInfoDTO.getLadenWeightInTon());
  }

  private String getVehicleId(PrimeIndentInfoDTO primeIndentInfoDTO){
    return getVehicleId(primeIndentInfoDTO.getVehicleType(), primeIndentInfoDTO.getVehicleLength(),
        primeIndentInfoDTO.getReefer(), primeIndentInfoDTO.getAxle(), primeIndentInfoDTO.getLadenWeightInTon());
  }

  /**
   * Returns the vehicle id of the first cached vehicle type that matches in cache order. A type
   * matches when its code equals vehicleType, or when its length, reefer flag, axle and laden
   * weight all equal the given values. Throws CMSException when nothing matches, which aborts the
   * caller's whole request.
   */
  private String getVehicleId(String vehicleType, Integer vehicleLength, Boolean reefer, String axle,
                              Double weight){
    List<VehicleTypeDTO> vehicleTypeDTOs = cacheFactory.getVehicleTypes();
    for(VehicleTypeDTO vehicleTypeDTO : vehicleTypeDTOs){
      if(vehicleTypeDTO.getCode().equals(vehicleType) ||
          matchVehicleProperties(vehicleTypeDTO, vehicleLength, reefer, axle, weight) ) {
        return vehicleTypeDTO.getVehicleId();
      }
    }
    throw new CMSException("No vehicle type found with matching properties");
  }

  /**
   * Exact equals on all four properties, called on the cached type's values.
   */
  private boolean matchVehicleProperties(VehicleTypeDTO vehicleTypeDTO, Integer vehicleLength,
                                         Boolean reefer, String axle, Double weight){
    return vehicleTypeDTO.getLength().equals(vehicleLength) &&
        vehicleTypeDTO.getReefer().equals(reefer) &&
        vehicleTypeDTO.getAxle().equals(axle) &&
        vehicleTypeDTO.getLadenWeightInTon().equals(weight);
  }

  /**
   * Returns the ACTIVE or APPROVED routes an indent may use for a client, each as forward info
   * plus optional return info. Checks run in order. The client must exist, or null is returned.
   * Its state must allow indents, its service must not be halted, it must have ACTIVE or APPROVED
   * contracts of the service type, and at least one route must match trip type, vehicle, freight
   * type and those contracts. Each failed check after the first throws CMSException with a
   * BAD_REQUEST code.
   */
  @Override
  public List<PrimeIndentInfoResponseDTO> getRouteInfoForIndents(PrimeIndentInfoRequestDTO primeIndentInfoDTO) {
    ServiceType serviceType = CommonUtils.getServiceType(primeIndentInfoDTO.getClientType());
    TripType tripType = CommonUtils.convertPrimeTripType(primeIndentInfoDTO.getTripType());
    FreightType freightType = CommonUtils.convertPrimeFreightType(primeIndentInfoDTO.getTripType());
    Client client = clientService.getClientByCode(primeIndentInfoDTO.getCmsClientCode());
    if (client == null) {
      log.info("Client does not exist for client code = {}", primeIndentInfoDTO.getCmsClientCode());
      // An unknown client yields null rather than an exception, so callers must handle a null
      // list.
      return null;
    }
    // ClientStatus.valueOf throws IllegalArgumentException when the state code is not a
    // ClientStatus name. Statuses not listed in the switch fall through and the checks continue.
    switch (ClientStatus.valueOf(client.getState().getCode())) {
      case PENDING:
      case INACTIVE:
      case REJECTED:
        {
          log.info(
              "Client: {} is {}. No indents can be raised",
              client.getCode(),
              client.getState().getCode());
          throw new CMSException(
              ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Client is in " + client.getState().getCode() + " state." + "please reach out to Finance team.");
        }
    }
    // Asks the collection service whether this client's service type is disabled.
    Boolean isDisabled = collectionServiceClient.isServiceDisabled(client.getCode(),
        serviceType.name()).getResponse();
    if (isDisabled) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "The clients' services have been halted due to a breach in the credit limits. Please contact the Finance team for further actions.");
    }
    List<PrimeIndentInfoResponseDTO> primeIndentInfoResponseDTOs = new ArrayList<>();

    // Prefix pattern: the client code and service type followed by anything. Trip type, freight
    // type, vehicle and contracts are narrowed by the other query arguments.
    String contractRouteHash = client.getCode() + "_" + serviceType.name() + "%";
    List<BigInteger> approvedContractIds =
        clientContractService.getContractIdsByClientCodeAndStatusAndServiceType(
            client.getCode(),
            Lists.newArrayList(ContractStatus.ACTIVE, ContractStatus.APPROVED),
            serviceType);

    // Without an ACTIVE or APPROVED contract of this service type no route lookup is made.
    if (CollectionUtils.isEmpty(approvedContractIds)) {
      log.info("Client: {} has no active/ approved contracts. No indents can be raised", client.getCode());
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Contract for this customer is not active. Please reach out to Finance team to get the contract activated in "
              + "Compass before raising indents");
    }

    // Contract ids come back as BigInteger and are narrowed to long for the route query.
    List<PrimeContractRoute> primeContractRoutes =
        primeContractRouteRepository.findByContractRouteHashLikeAndStatusInAndTripTypeAndVehicleTypeAndFreightTypeAndContractIdInAndIsActiveIsTrue(
                contractRouteHash,
            Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED),
            tripType,
            getVehicleId(primeIndentInfoDTO),
            freightType,
            approvedContractIds.stream().map(BigInteger::longValue).collect(Collectors.toList()));
    if (primeContractRoutes == null || primeContractRoutes.isEmpty()) {
      log.info(
          "No Contract Routes found for client {}, vehicle type {}, trip type {}",
          primeIndentInfoDTO.getCmsClientCode(),
          primeIndentInfoDTO.getVehicleType(),
          primeIndentInfoDTO.getTripType());
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No contract route available, please reach out to Finance Team to get the contract route created in Compass");
    }
    // Splits the routes into forward legs and return legs keyed by id, so each forward leg can
    // find its return leg through roundTripRefId without another query.
    HashMap<Long, PrimeContractRoute> forwardTripMap = new HashMap<>();
    HashMap<Long, PrimeContractRoute> returnTripMap = new HashMap<>();
    createForwardAndRoundTripMap(primeContractRoutes, tripType, forwardTripMap, returnTripMap);

    // One response per forward leg. HashMap iteration means the response order need not follow the
    // query order.
    for (PrimeContractRoute forwardContractRoute : forwardTripMap.values()) {
      PrimeIndentInfoResponseDTO primeIndentInfoResponseDTO =   new PrimeIndentInfoResponseDTO();
      RouteInfoDto forwardRouteInfo = RouteInfoDto.builder()
              .contractRouteCode(forwardContractRoute.getCode())
              .routeEffectiveDate(forwardContractRoute.getRouteEffectiveDate().getMillis())
              .routeExpiryDate(forwardContractRoute.getRouteExpiryDate().getMillis())
              .freightCharges(forwardContractRoute.getFreightCharges())
              .build();

      // Details are sorted by sequence in place on the entity, so node names and codes line up in
      // route order. A forward leg without a detail list gets no forward info.
      if (forwardContractRoute.getPrimeContractRouteDetail() != null) {
        forwardContractRoute.getPrimeContractRouteDetail().sort(
                Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
        forwardRouteInfo.setNodeNames(forwardContractRoute.getPrimeContractRouteDetail().stream()
                .map(x -> x.getContractNodeName())
                .collect(Collectors.toList()));
        forwardRouteInfo.setNodeCodes(forwardContractRoute.getPrimeContractRouteDetail().stream()
                .map(x -> x.getContractNodeCode())
                .collect(Collectors.toList()));
        primeIndentInfoResponseDTO.setForwardRouteInfo(forwardRouteInfo);
      }

      // Return info is added only when the return leg is among the matched routes and has a detail
      // list.
      if (forwardContractRoute.getRoundTripRefId() != null) {
        PrimeContractRoute returnContractRoute = returnTripMap.get(forwardContractRoute.getRoundTripRefId());
        if (returnContractRoute != null) {
            RouteInfoDto returnRouteInfo = RouteInfoDto.builder()
                  .contractRouteCode(returnContractRoute.getCode())
                  .routeEffectiveDate(returnContractRoute.getRouteEffectiveDate().getMillis())
                  .routeExpiryDate(returnContractRoute.getRouteExpiryDate().getMillis())
                  .freightCharges(returnContractRoute.getFreightCharges())
                  .build();
            if (returnContractRoute.getPrimeContractRouteDetail() != null) {
              returnContractRoute.getPrimeContractRouteDetail().sort(
                    Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
              returnRouteInfo.setNodeNames(returnContractRoute.getPrimeContractRouteDetail().stream()
                    .map(x -> x.getContractNodeName())
                    .collect(Collectors.toList()));
              returnRouteInfo.setNodeCodes(returnContractRoute.getPrimeContractRouteDetail().stream()
                    .map(x -> x.getContractNodeCode())
                    .collect(Collectors.toList()));
              primeIndentInfoResponseDTO.setReturnRouteInfo(returnRouteInfo);
            }
        }
      }
      primeIndentInfoResponseDTOs.add(primeIndentInfoResponseDTO);
    }
    return primeIndentInfoResponseDTOs;
  }

  /**
   * For ROUND_TRIP, rows with a roundTripRefId are forward legs and rows without one are return
   * legs. For any other trip type every row counts as forward and the return map stays empty.
   */
  private void createForwardAndRoundTripMap(
      List<PrimeContractRoute> primeContractRoutes,
      TripType tripType,
      HashMap<Long, PrimeContractRoute> forwardTripMap,
      HashMap<Long, PrimeContractRoute> returnTripMap) {
    for (PrimeContractRoute primeContractRoute : primeContractRoutes) {
      if (TripType.ROUND_TRIP.equals(tripType)) {
        if (primeContractRoute.getRoundTripRefId() != null) {
          forwardTripMap.put(primeContractRoute.getId(), primeContractRoute);
        } else {
          returnTripMap.put(primeContractRoute.getId(), primeContractRoute);
        }
      } else {
        forwardTripMap.put(primeContractRoute.getId(), primeContractRoute);
      }
    }
  }

  /**
   * Pages through all ACTIVE or APPROVED routes across clients and returns each route's client
   * code and node codes. Example: page 0 becomes 1; size 0 or 600 becomes DEFAULT_PAGE_SIZE; size
   * 50 stays. Page 1 then reads repository page 0, since PageRequest counts from zero. The
   * response count is the number of routes on this page.
   */
  @Override
  public PaginatedResponse<ClientRouteInfoDTO> getClientRouteInfo(Integer page, Integer size) {
    page = page < 1 ? 1 : page;
    size = (size >= 1 && size <= MAX_PAGE_SIZE) ? size : DEFAULT_PAGE_SIZE;
    List<PrimeContractRouteStatus> validRouteStates = new ArrayList<>();
    validRouteStates.add(PrimeContractRouteStatus.ACTIVE);
    validRouteStates.add(PrimeContractRouteStatus.APPROVED);
    List<PrimeContractRoute> primeContractRoutes =
        primeContractRouteRepository.findByStatusInAndIsActiveIsTrue(
            validRouteStates, new PageRequest(page - 1, size));
    List<Long> contractIds =
        primeContractRoutes.stream()
            .map(route -> route.getContractId())
            .collect(Collectors.toList());
    // Contracts are loaded in one call and indexed by id, so each route's client code is found
    // without a per-route query.
    List<ClientContract> contracts = clientContractService.getContractsByContractIds(contractIds);
    Map<Long, ClientContract> clientContractMap =
        contracts.stream().collect(Collectors.toMap(ClientContract::getId, Function.identity()));
    Map<PrimeContractRoute, ClientContract> routeContractMap = new HashMap<>();
    for (PrimeContractRoute primeContractRoute : primeContractRoutes) {
      ClientContract clientContract = clientContractMap.get(primeContractRoute.getContractId());
      routeContractMap.put(primeContractRoute, clientContract);
    }
    List<ClientRouteInfoDTO> clientRouteInfoDTOs =
        primeContractRoutes.stream()
            .map(
                primeContractRoute ->
                    ClientRouteInfoDTO.builder()
                        .clientCode(routeContractMap.get(primeContractRoute).getClientCode())
                        .nodeCodes(
                            primeContractRoute.getPrimeContractRouteDetail().stream()
                                .map(PrimeContractRouteDetail::getContractNodeCode)
                                .collect(Collectors.toList()))
                        .build())
            .collect(Collectors.toList());
    int count = primeContractRoutes.size();
    if (count > 0) {
      return new PaginatedResponse<>(clientRouteInfoDTOs, count, page, size);
    }
    return new PaginatedResponse<>(new ArrayList<>(), count, page, size);
  }

  /**
   * Matches client-supplied node lists to the clients' ACTIVE or APPROVED routes and prices each
   * match. Contracts and routes for all requested clients are loaded up front and grouped by
   * client code and contract id. A route matches when its trip type and freight type equal the
   * request's and its node codes, in stored order, equal the request's nodes with duplicates
   * removed. Each match yields one response. Empty input, or finding no contracts or routes,
   * returns an empty list.
   */
  @Override
  public List<RouteRecommendationResponseDTO> getRouteRecommendation(List<RouteRecommendationRequestDTO> routeRecommendationRequestDTOList) {
    List<RouteRecommendationResponseDTO>  routeRecommendationResponseDTOs = new ArrayList<>();
    if (CollectionUtils.isEmpty(routeRecommendationRequestDTOList)){
      return routeRecommendationResponseDTOs;
    }

    List<String> clientCodes = routeRecommendationRequestDTOList.stream().map(
        RouteRecommendationRequestDTO::getClientCode).collect(Collectors.toList());
    List<ClientContract> clientContractsAll = clientContractService
        .getClientContractByClientCodeInAndStatusIn(clientCodes,
            Arrays.asList(ContractStatus.ACTIVE, ContractStatus.APPROVED));
    if (CollectionUtils.isEmpty(clientContractsAll)){
      return routeRecommendationResponseDTOs;
    }
    // Collectors.groupingBy with ArrayList values, so a client with several contracts is tried
    // against each of them.
    Map<String, List<ClientContract>> contractMap = clientContractsAll.stream()
        .collect(Collectors.groupingBy(ClientContract::getClientCode, HashMap::new,
            Collectors.toCollection(ArrayList::new)));
    List<Long> contractIds = clientContractsAll.stream().map(
        BaseEntity::getId).collect(Collectors.toList());
    List<PrimeContractRoute> primeContractRoutesAll = primeContractRouteRepository.findByContractIdInAndStatusIn(contractIds, Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED));
    if (CollectionUtils.isEmpty(primeContractRoutesAll)){
      return routeRecommendationResponseDTOs;
    }
    Map<Long, List<PrimeContractRoute>> routeMap = primeContractRoutesAll.stream()
        .collect(Collectors.groupingBy(PrimeContractRoute::getContractId, HashMap::new,
            Collectors.toCollection(ArrayList::new)));
    // Vehicle capacity per vehicle type, used only by the weight-or-capacity charge basis.
    Map<String, Double> vehicleTypesCapacityMap = cacheFactory.getVehicleTypesCapacityMap();

    for (RouteRecommendationRequestDTO routeRecommendationRequestDTO: routeRecommendationRequestDTOList){
      String clientCode = routeRecommendationRequestDTO.getClientCode();
      TripType tripType = TripType.getTripType(routeRecommendationRequestDTO.getTripType());
      FreightType freightType = FreightType.getFreightType(routeRecommendationRequestDTO.getFreightType());
      List<ClientContract> clientContracts = contractMap.get(clientCode);
      if (CollectionUtils.isEmpty(clientContracts)){
        continue;
      }
      for (ClientContract clientContract: clientContracts){
        String multiplePickupDeliveryApplicability = null;
        String pickupCharges = null;
        String deliveryCharges = null;
        String pickupDeliveryCharges = null;
        // Reads the contract's pickup and delivery charge settings. If an attribute name appears
        // twice, the last one read wins.
        for (ClientContractAttribute clientContractAttribute: clientContract.getAttributes()){
          if ("PICKUP_DELIVERY_CHARGES_APPLICABILITY".equals(clientContractAttribute.getName())){
            multiplePickupDeliveryApplicability = clientContractAttribute.getValue();
          }
          if ("PICKUP_CHARGES".equals(clientContractAttribute.getName())){
            pickupCharges = clientContractAttribute.getValue();
          }
          if ("DELIVERY_CHARGES".equals(clientContractAttribute.getName())){
            deliveryCharges = clientContractAttribute.getValue();
          }
          if ("PICKUP_DELIVERY_CHARGES".equals(clientContractAttribute.getName())){
            pickupDeliveryCharges = clientContractAttribute.getValue();
          }
        }
        List<PrimeContractRoute> primeContractRoutes = routeMap.get(clientContract.getId());
        if (CollectionUtils.isEmpty(primeContractRoutes)){
          continue;
        }
        for (PrimeContractRoute primeContractRoute: primeContractRoutes) {
          if (!primeContractRoute.getTripType().equals(tripType)){
            continue;
          }
          if (!primeContractRoute.getFreightType().equals(freightType)){
            continue;
          }
          // distinct() keeps first occurrences in order. Example: a request for A, B, B, C becomes
          // A, B, C and matches a route with nodes A, B, C. The extra count below is then 4 - 3 =
          // 1.
          List<String> distinctNodes = routeRecommendationRequestDTO.getNodeCodes().stream().distinct().collect(Collectors.toList());
          List<String> nodesInContractRoute = primeContractRoute.getPrimeContractRouteDetail().stream()
              .map(PrimeContractRouteDetail::getContractNodeCode)
              .collect(Collectors.toList());
          int noOfExtraWarehouses = routeRecommendationRequestDTO.getNodeCodes().size() - nodesInContractRoute.size();
          // Only an exact, ordered match of node lists produces a recommendation; a route with the
          // same nodes in another order does not match.
          if (distinctNodes.equals(nodesInContractRoute)) {
            RouteRecommendationResponseDTO routeRecommendationResponseDTO = new RouteRecommendationResponseDTO();
            routeRecommendationResponseDTO.setClientCode(clientCode);
            routeRecommendationResponseDTO.setClientRouteId(routeRecommendationRequestDTO.getClientRouteId());
            routeRecommendationResponseDTO.setVehicleType(primeContractRoute.getVehicleType());
            BigDecimal totalCharge = computeTotalRouteCharge(primeContractRoute, vehicleTypesCapacityMap,
                multiplePickupDeliveryApplicability, pickupCharges, deliveryCharges, pickupDeliveryCharges, noOfExtraWarehouses);
            routeRecommendationResponseDTO.setCharge(totalCharge);
            routeRecommendationResponseDTOs.add(routeRecommendationResponseDTO);
          }
        }
      }
    }
    return routeRecommendationResponseDTOs;
  }

  /**
   * Computes the base charge plus a per-extra-stop charge. PER_TRIP adds the freight charge as it
   * is. HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY multiplies it by the vehicle type's capacity; any
   * other basis adds nothing. Example: freight 100 with capacity 9 gives 900. With
   * APPLICABLE_ON_PICKUP, a pickup charge of 200 and one extra stop, the total is 1100.
   */
  private BigDecimal computeTotalRouteCharge(PrimeContractRoute primeContractRoute,
      Map<String, Double> vehicleTypesCapacityMap, String multiplePickupDeliveryApplicability,
      String pickupCharges, String deliveryCharges, String pickupDeliveryCharges,
      int noOfExtraWarehouses) {
    BigDecimal totalCharge = new BigDecimal(0);
    if (ChargeBasis.PER_TRIP.getStr().equals(primeContractRoute.getChargeBasis())) {
      totalCharge = totalCharge.add(primeContractRoute.getFreightCharges());
    } else if (ChargeBasis.HIGHER_OF_WEIGHT_OR_VEHICLE_CAPACITY.getStr()
        .equals(primeContractRoute.getChargeBasis())) {
      totalCharge= totalCharge.add(primeContractRoute.getFreightCharges()
          .multiply(new BigDecimal(vehicleTypesCapacityMap.get(primeContractRoute.getVehicleType()))));
    }
    // A null or unknown applicability passes this check but matches none of the three branches
    // below, so no extra charge is added. A charge string is parsed only in the branch that
    // applies.
    if (!MultiplePickupDeliveryApplicability.NOT_APPLICABLE.name()
        .equals(multiplePickupDeliveryApplicability)) {
      if (MultiplePickupDeliveryApplicability.APPLICABLE_ON_PICKUP.name()
          .equals(multiplePickupDeliveryApplicability)) {
        totalCharge = totalCharge.add(new BigDecimal(pickupCharges).multiply(new BigDecimal(noOfExtraWarehouses)));
      }
      if (MultiplePickupDeliveryApplicability.APPLICABLE_ON_DELIVERY.name()
          .equals(multiplePickupDeliveryApplicability)) {
        totalCharge = totalCharge.add(new BigDecimal(deliveryCharges).multiply(new BigDecimal(noOfExtraWarehouses)));
      }
      if (MultiplePickupDeliveryApplicability.APPLICABLE_ON_PICKUP_DELIVERY.name()
          .equals(multiplePickupDeliveryApplicability)) {
        totalCharge = totalCharge.add(new BigDecimal(pickupDeliveryCharges)
            .multiply(new BigDecimal(noOfExtraWarehouses)));
      }
    }
    return totalCharge;
  }

  /**
   * Codes of ACTIVE or EXPIRED routes matching the hash at the given placement time, ordered by
   * FailedTripRouteSorter. Returns an empty list when none match.
   */
  @Override
  @Transactional
  public List<String> searchPrimeContractRouteForFailedTrips(String hash, Long placementTime) {
    List<PrimeContractRoute> routeList =
        primeContractRouteRepository.getContractRouteWithDateTime(
            hash,
            Arrays.asList(PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.EXPIRED),
            new DateTime(placementTime));
    if (CollectionUtils.isEmpty(routeList)) {
      return new ArrayList<String>(0);
    }
    routeList.sort(new FailedTripRouteSorter());
    return routeList.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
  }

  /** Active routes first, otherwise the most recently updated route first. */
  public static class FailedTripRouteSorter implements Comparator<PrimeContractRoute> {
    /**
     * Any ACTIVE route ranks before a non-active one. Between two routes that are both active or
     * both non-active, the more recently updated one ranks first.
     */
    @Override
    public int compare(PrimeContractRoute r1, PrimeContractRoute r2) {
      boolean r1Active = r1.getStatus().equals(PrimeContractRouteStatus.ACTIVE);
      boolean r2Active = r2.getStatus().equals(PrimeContractRouteStatus.ACTIVE);
      if (r1Active != r2Active) {
        return r1Active ? -1 : 1;
      }
      return Long.compare(r2.getUpdatedTimestamp().getMillis(), r1.getUpdatedTimestamp().getMillis());
    }
  }

  /**
   * Returns the codes of routes in the given statuses that overlap the given leg or pair, without
   * changing anything. For a round trip the overlapping forward legs are found first and their
   * active return legs are appended, so forward codes come first and return codes after them.
   */
  private List<String> fetchOverlappingRoutes(
      PrimeContractRoute forward,
      PrimeContractRoute back,
      List<PrimeContractRouteStatus> applicableStatuses) {
    List<PrimeContractRoute> overlappingRoutes;
    if (back == null) {
      overlappingRoutes = getOverlappingContractRoutes(applicableStatuses, forward);
    } else {
      overlappingRoutes =
          primeContractRouteRepository.getOverlappingForwardRoutesForRoundTrips(
              forward.getId() != null ? forward.getId() : -1,
              forward.getContractRouteHash(),
              back.getContractRouteHash(),
              applicableStatuses,
              forward.getRouteEffectiveDate(),
              forward.getRouteExpiryDate());
    }
    if (overlappingRoutes.isEmpty()) {
      return new ArrayList<>(0);
    }
    if (back != null) {
      overlappingRoutes.addAll(
          primeContractRouteRepository.findByIdInAndIsActiveIsTrue(
              overlappingRoutes
                  .stream()
                  .map(PrimeContractRoute::getRoundTripRefId)
                  .collect(Collectors.toList())));
    }
    return overlappingRoutes
        .stream()
        .map(PrimeContractRoute::getCode)
        .collect(Collectors.toList());
  }

  /**
   * Copies request and per-leg fields onto the entity and returns the same instance. Dates, trip
   * and freight type, diesel settings and distance come from the request; charges, charge basis,
   * UOM, green tax, entry type, TAT, vehicle type and nodes come from the leg DTO. A null status
   * keeps the entity's current one. Existing detail rows stay attached but are flagged inactive,
   * and new active rows are appended.
   */
  private PrimeContractRoute convertToPrimeContractRoute(
      PrimeContractRoute primeContractRoute,
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      PrimeContractRouteDTO primeContractRouteDTO,
      Long contractId,
      String clientCode,
      Map<String, String> vehicleTypesMap,
      ServiceType serviceType,
      PrimeContractRouteStatus status) {
    primeContractRoute.setContractId(contractId);
    primeContractRoute.setTripType(primeContractRouteRequestDTO.getTripType());
    primeContractRoute.setFreightType(primeContractRouteRequestDTO.getFreightType());
    primeContractRoute.setRouteEffectiveDate(primeContractRouteRequestDTO.getRouteEffectiveDate());
    primeContractRoute.setRouteExpiryDate(primeContractRouteRequestDTO.getRouteExpiryDate());
    primeContractRoute.setDieselCitiesCode(primeContractRouteRequestDTO.getDieselCitiesCode());
    primeContractRoute.setDieselRateDate(primeContractRouteRequestDTO.getDieselRateDate());
    primeContractRoute.setDieselSource(primeContractRouteRequestDTO.getDieselSource());
    primeContractRoute.setDieselRateDerivation(
    		primeContractRouteRequestDTO.getDieselRateDerivation() == null ? null : 
    			primeContractRouteRequestDTO.getDieselRateDerivation().name());
    primeContractRoute.setManualDieselPrice(primeContractRouteRequestDTO.getManualDieselPrice());
    primeContractRoute.setRouteDistance(primeContractRouteRequestDTO.getRouteDistance());
    primeContractRoute.setFreightCharges(primeContractRouteDTO.getFreightCharges());
    primeContractRoute.setChargeBasis(primeContractRouteDTO.getChargeBasis());
    primeContractRoute.setStandardUomQuantity(primeContractRouteDTO.getStandardUomQuantity());
    primeContractRoute.setStatus(status == null ? primeContractRoute.getStatus() : status);
    primeContractRoute.setGreenTax(primeContractRouteDTO.getGreenTax());
    primeContractRoute.setEntryTypeInDelhi(primeContractRouteDTO.getEntryTypeInDelhi());
    primeContractRoute.setTat(primeContractRouteDTO.getTat());
    // The vehicle type must be a key of the cached code map, else BAD_REQUEST is thrown. By then
    // the fields above are already set on the entity, but the detail rows are not yet changed.
    if (!vehicleTypesMap.containsKey(primeContractRouteDTO.getVehicleType())) {
      throw new CMSException(
          ResponseStatus.BAD_REQUEST.getErrorCode(), "Vehicle type not found");
    }
    primeContractRoute.setVehicleType(primeContractRouteDTO.getVehicleType());
    // The leg DTO's node list is sorted in place by sequence, so details are appended in route
    // order.
    primeContractRouteDTO
        .getPrimeContractRouteDetailDTOList()
        .sort(Comparator.comparing(PrimeContractRouteDetailDTO::getContractRouteSequence));
    
    // Mark existing details as inactive
    primeContractRoute.getPrimeContractRouteDetail().forEach(d -> d.setIsActive(false));
    for (PrimeContractRouteDetailDTO detailDTO : primeContractRouteDTO
    		.getPrimeContractRouteDetailDTOList()) {
    	PrimeContractRouteDetail primeContractRouteDetail = PrimeContractRouteDetail.builder()
    			.contractNodeCode(detailDTO.getContractNodeCode())
    			.contractNodeName(detailDTO.getContractNodeName())
    			.contractRouteSequence(detailDTO.getContractRouteSequence())
    			.primeContractRoute(primeContractRoute)
    			.build();
    	primeContractRouteDetail.setIsActive(true);
    	primeContractRoute.getPrimeContractRouteDetail().add(primeContractRouteDetail);
    }
    
    // The hash is computed after the node change, so it reflects only the new active nodes.
    primeContractRoute.setContractRouteHash(
        createContractRouteHash(primeContractRoute, clientCode, serviceType));
    return primeContractRoute;
  }

  /**
   * Builds unsaved attribute entities under the given route's code from the request attributes,
   * trimming each value first. Returns an empty list when the request has no attributes.
   */
  private List<PrimeContractRouteAttribute> convertToRouteAttributes(
      PrimeContractRouteRequestDTO routeRequestDTO, PrimeContractRoute forwardRoute) {
    List<PrimeContractRouteAttribute> attributes = new ArrayList<>();
    if (routeRequestDTO.getAttributes() == null) {
      return attributes;
    }
    for (ContractRouteAttributeDTO attributeDTO : routeRequestDTO.getAttributes()) {
      trimAttributeValue(attributeDTO);
      PrimeContractRouteAttribute attribute =
          PrimeContractRouteAttribute.builder()
              .displayName(attributeDTO.getDisplayName())
              .name(attributeDTO.getName())
              .sequence(attributeDTO.getSequence())
              .value(attributeDTO.getValue())
              .primeContractRouteCode(forwardRoute.getCode())
              .build();
      attributes.add(attribute);
    }
    return attributes;
  }

  private void trimAttributeValue(ContractRouteAttributeDTO attributeDTO) {
      // trim whitespace
      if (!StringUtils.isEmpty(attributeDTO.getValue())) attributeDTO.setValue(attributeDTO.getValue().trim());
  }

  /**
   * Builds the key used to match routes: client, service type, trip type, freight type and vehicle
   * type joined by underscores, then each active node code in sequence order. Example: client C1,
   * ONE_WAY_TRIP, REGULAR, vehicle V and nodes A then B give
   * C1_{service}_ONE_WAY_TRIP_REGULAR_V_A_B.
   */
  private static String createContractRouteHash(
      PrimeContractRoute primeContractRoute, String clientCode, ServiceType serviceType) {
    StringBuilder sb =
        new StringBuilder()
            .append(clientCode)
            .append("_")
            .append(serviceType.name())
            .append("_")
            .append(primeContractRoute.getTripType().name())
            .append("_")
            .append(primeContractRoute.getFreightType().name())
            .append("_")
            .append(primeContractRoute.getVehicleType());
    // The entity's own detail list is sorted in place, which also fixes the order later readers
    // see.
    primeContractRoute
        .getPrimeContractRouteDetail()
        .sort(Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
    for (PrimeContractRouteDetail primeContractRouteDetail :
        primeContractRoute.getPrimeContractRouteDetail()) {
      // Inactive details left over from earlier edits are skipped, so superseded nodes do not
      // change the key.
      if (primeContractRouteDetail.getIsActive()) {
        sb.append("_");
        sb.append(primeContractRouteDetail.getContractNodeCode());
      }
    }
    return sb.toString();
  }

  /**
   * Builds the response DTO from a leg and an optional return leg. Route-wide fields come from the
   * first argument; each leg is converted on its own, and the round-trip slot is null when no
   * return leg is given. Attributes are listed under the first leg's code.
   */
  private PrimeContractRouteRequestDTO convertToPrimeContractRouteTripTypeDTO(
      PrimeContractRoute primeContractRoute,
      PrimeContractRoute roundTripPrimeContractRoute,
      String clientContractCode,
      List<PrimeContractRouteAttribute> attributes) {
	  PrimeContractRouteRequestDTO dto = PrimeContractRouteRequestDTO.builder()
              .status(primeContractRoute.getStatus())
              .contractCode(clientContractCode)
              .dieselRateDate(primeContractRoute.getDieselRateDate())
              .dieselSource(primeContractRoute.getDieselSource())
              .dieselRateDerivation(primeContractRoute.getDieselRateDerivation() == null ? null : 
        		  DieselRateDerivation.valueOf(primeContractRoute.getDieselRateDerivation()))
              .manualDieselPrice(primeContractRoute.getManualDieselPrice())
              .routeDistance(primeContractRoute.getRouteDistance())
              .freightType(primeContractRoute.getFreightType())
              .tripType(primeContractRoute.getTripType())
              .primeContractRouteDTOOneWay(convertToPrimeContractDTO(primeContractRoute))
              .primeContractRouteDTORoundTrip(
                  convertToPrimeContractDTO(roundTripPrimeContractRoute))
              .routeEffectiveDate(primeContractRoute.getRouteEffectiveDate())
              .routeExpiryDate(primeContractRoute.getRouteExpiryDate())
              .forceExpired(primeContractRoute.getForceExpire())
              .build();
    dto.setDieselCitiesCodeToString(primeContractRoute.getDieselCitiesCode());
    List<ContractRouteAttributeDTO> attributeDTOS = new ArrayList<>();
    // With a null attribute list the DTO's attributes are left unset rather than set to an empty
    // list.
    if (attributes != null) {
      for (PrimeContractRouteAttribute attribute : attributes) {
        ContractRouteAttributeDTO attributeDTO =
            ContractRouteAttributeDTO.builder()
                .contractRouteCode(primeContractRoute.getCode())
                .displayName(attribute.getDisplayName())
                .name(attribute.getName())
                .sequence(attribute.getSequence())
                .value(attribute.getValue())
                .build();
        attributeDTOS.add(attributeDTO);
      }
      dto.setAttributes(attributeDTOS);
    }
    return dto;
  }

  /**
   * Converts one leg, keeping only its active detail rows. A null route gives null.
   */
  private PrimeContractRouteDTO convertToPrimeContractDTO(PrimeContractRoute primeContractRoute) {
    if (primeContractRoute == null) {
      return null;
    }
    List<PrimeContractRouteDetailDTO> primeContractRouteDetailDTOList = new ArrayList<>();
    for (PrimeContractRouteDetail primeContractRouteDetail :
        primeContractRoute.getPrimeContractRouteDetail()) {
      if (primeContractRouteDetail.getIsActive()) {
        PrimeContractRouteDetailDTO primeContractRouteDetailDTO =
            PrimeContractRouteDetailDTO.builder()
                .contractNodeCode(primeContractRouteDetail.getContractNodeCode())
                .contractNodeName(primeContractRouteDetail.getContractNodeName())
                .contractRouteSequence(primeContractRouteDetail.getContractRouteSequence())
                .build();
        primeContractRouteDetailDTOList.add(primeContractRouteDetailDTO);
      }
    }
    BigDecimal freightChargesRounded = primeContractRoute.getFreightCharges();
    // Non-SPOT charges are rounded to two decimals, half up, so 1234.565 becomes 1234.57. SPOT
    // routes keep the stored value, which validation sets to null for them.
    if (!primeContractRoute.getFreightType().equals(FreightType.SPOT)) {
      freightChargesRounded = freightChargesRounded.setScale(2, RoundingMode.HALF_UP);
    }
    return PrimeContractRouteDTO.builder()
        .id(primeContractRoute.getId())
        .code(primeContractRoute.getCode())
        .chargeBasis(primeContractRoute.getChargeBasis())
        .standardUomQuantity(primeContractRoute.getStandardUomQuantity())
        .freightCharges(freightChargesRounded)
        .greenTax(primeContractRoute.getGreenTax())
        .entryTypeInDelhi(primeContractRoute.getEntryTypeInDelhi())
        .primeContractRouteDetailDTOList(primeContractRouteDetailDTOList)
        .vehicleType(primeContractRoute.getVehicleType())
        .tat(primeContractRoute.getTat())
        .build();
  }

  /**
   * Changes a route's status by code through updateRouteStatus, using the route's own contract.
   */
  @Override
  @Transactional
  public StateTransitionResponseCode changePrimeContractRouteStatus(
      String primeContractRouteCode, PrimeContractRouteStatus toStatus) {
    log.info(
        "Trying to change status of prime contract route id : {}, toStatus : {}",
        primeContractRouteCode,
        toStatus);
    PrimeContractRoute primeContractRoute =
        primeContractRouteRepository.findByCodeAndIsActive(primeContractRouteCode, true);
    // Return legs (ROUND_TRIP with no ref id) are refused here; their status moves only together
    // with their forward leg.
    if (primeContractRoute.getTripType().equals(TripType.ROUND_TRIP)
        && primeContractRoute.getRoundTripRefId() == null)
      throw new CMSException(
          "Return route's status cannot be explicitly changed. It is tightly bound to forward route.");
    ClientContract clientContract =
        clientContractService.getClientContractById(primeContractRoute.getContractId());
    return updateRouteStatus(toStatus, primeContractRoute, clientContract, null);
  }

  /**
   * Changes the forward leg's status and, when it has an active return leg, that leg's too, after
   * checking that the contract allows the target status. On a successful change to a status other
   * than EXPIRED or DISCARDED, overlaps are resolved and an automatic expire-or-activate check
   * runs. The notification is sent on every path that reaches the end, whatever the response code.
   */
  @Transactional
  @Override
  public StateTransitionResponseCode updateRouteStatus(
      PrimeContractRouteStatus toStatus,
      PrimeContractRoute forwardRoute,
      ClientContract clientContract,
      String remarks) {
    StateTransitionResponseCode response = null;

    if (forwardRoute == null) {
      throw new CMSException(
          "Invalid request. No route send for contract "
              + clientContract.getCode()
              + " to update status of");
    }
    // Captured before any change so the notification can report the status the route came from.
    PrimeContractRouteStatus fromState = forwardRoute.getStatus();
    if (!isContractInRightState(toStatus, clientContract.getStatus())) {
      throw new CMSException(
          "Contract is not in the right status for this action. Please get the contract approved first!");
    }
    PrimeContractRoute returnRoute = null;
    if (forwardRoute.getRoundTripRefId() != null) {
      returnRoute =
          primeContractRouteRepository.findByIdAndIsActive(forwardRoute.getRoundTripRefId(), true);
    }
    response =
        updateRouteStatusAndHandleOverlaps(toStatus, forwardRoute, returnRoute, remarks, false);

    primeContractRoutesNotificationService.notifyPrimeContractRouteStatusUpdate(
        forwardRoute, fromState, clientContract);

    return response;
  }

  /**
   * Decides whether the contract's status allows moving a route to the given status. EXPIRED and
   * DISCARDED targets are allowed for any contract. An expired, discarded or rejected contract
   * allows nothing else. PENDING_BD_OWNER allows NOT_SUBMITTED, PENDING_BD_OWNER and REJECTED, and
   * PENDING_FINANCE_MANAGER adds PENDING_FINANCE_MANAGER to those. APPROVED or ACTIVE contracts
   * allow any target, and other contract statuses allow none.
   */
  private boolean isContractInRightState(
      PrimeContractRouteStatus expectedRouteStatus, ContractStatus contractStatus) {
    if (CommonUtils.equalsAny(
        expectedRouteStatus,
        PrimeContractRouteStatus.EXPIRED,
        PrimeContractRouteStatus.DISCARDED)) {
      return true;
    }
    switch (contractStatus) {
      case EXPIRED:
      case DISCARDED:
      case REJECTED:
        return CommonUtils.equalsAny(
            expectedRouteStatus,
            PrimeContractRouteStatus.DISCARDED,
            PrimeContractRouteStatus.EXPIRED);

      case PENDING_BD_OWNER:
        return CommonUtils.equalsAny(
            expectedRouteStatus,
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.REJECTED);

      case PENDING_FINANCE_MANAGER:
        return CommonUtils.equalsAny(
            expectedRouteStatus,
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,
            PrimeContractRouteStatus.REJECTED);

      case APPROVED:
      case ACTIVE:
        return true;

      default:
        return false;
    }
  }

  /**
   * Asks the entity approval service whether the move from the route's current status to toStatus
   * is allowed, with the remarks attached. Only on SUCCESS is the status set, and only in memory;
   * saving is left to the caller. Other codes are logged and returned as they are.
   */
  private StateTransitionResponseCode approveStatusChange(
      PrimeContractRoute primeContractRoute, PrimeContractRouteStatus toStatus, String remarks) {
    PrimeContractRouteStatus fromState = primeContractRoute.getStatus();
    EntityAction entityAction =
        EntityAction.builder()
            .fromStateCode(fromState.toString())
            .toStateCode(toStatus.toString())
            .entityCode(primeContractRoute.getCode())
            .remarks(remarks)
            .entityType(EntityType.ROUTE)
            .build();
    log.info(
        "Checking whether status change to : {} is allowed for contract id : {}",
        toStatus,
        primeContractRoute.getCode());
    StateTransitionResponseCode code = entityApprovalService.getEntityApproval(entityAction);
    if (StateTransitionResponseCode.SUCCESS.equals(code)) {
      primeContractRoute.setStatus(toStatus);
    } else {
      log.warn(
          "Change {} - {} for route {} is not approved!",
          primeContractRoute.getStatus(),
          toStatus,
          primeContractRoute.getCode());
    }
    return code;
  }

  /**
   * For EXPIRED and DISCARDED, the response is returned without overlap handling or the automatic
   * state check. For other target statuses both run only when the response is SUCCESS.
   */
  private StateTransitionResponseCode updateRouteStatusAndHandleOverlaps(
      PrimeContractRouteStatus toStatus,
      PrimeContractRoute forwardRoute,
      PrimeContractRoute returnRoute,
      String remarks,
      boolean systemApproved) {
    StateTransitionResponseCode response =
        updateStatusForForwardAndReturn(
            forwardRoute, returnRoute, toStatus, remarks, systemApproved);
    if (CommonUtils.equalsAny(
        toStatus, PrimeContractRouteStatus.EXPIRED, PrimeContractRouteStatus.DISCARDED)
        || !StateTransitionResponseCode.SUCCESS.equals(response)) {
      return response;
    }

    // Overlap handling uses the new status's overlap set; a route just moved to APPROVED, for
    // example, is compared with ACTIVE, APPROVED and EXPIRED routes. A target outside the pending,
    // rejected, not-submitted, active and approved statuses makes getValidOverlapStatus throw.
    overlappingRoutesHandling(forwardRoute, returnRoute, getValidOverlapStatus(toStatus));

    // May move the route on at once: an APPROVED route whose effective date has passed becomes
    // ACTIVE, and one whose expiry has passed is closed. This re-enters
    // changePrimeContractRouteStatus with the new target.
    checkForAutoStateChange(forwardRoute, false);

    return response;
  }

  /**
   * The return leg is moved to the same target status only after the forward route's change
   * succeeds. The system role is removed on every exit, a thrown exception included.
   */
  private StateTransitionResponseCode updateStatusForForwardAndReturn(
      PrimeContractRoute forwardRoute,
      PrimeContractRoute returnRoute,
      PrimeContractRouteStatus toStatus,
      String remarks,
      Boolean systemApproved) {
    String oldUserName = null;
    if (systemApproved) {
      oldUserName = addSystemRole();
    }
    try {
      StateTransitionResponseCode response = approveStatusChange(forwardRoute, toStatus, remarks);
      if (!response.equals(StateTransitionResponseCode.SUCCESS)) {
        return response;
      }
      if (returnRoute != null) {
        approveStatusChange(returnRoute, toStatus, remarks);
      }
      // Both legs are saved only after the forward approval succeeded. save ignores a null return
      // leg.
      this.save(forwardRoute);
      this.save(returnRoute);
      return response;
    } finally {
      if (systemApproved) {
        removeSystemRole(oldUserName);
      }
    }
  }

  /**
   * Applies one target status to many routes in turn and returns (code, message) pairs for
   * NOT_AUTHORISED and INVALID_STATE results. Other non-success codes are not reported. A
   * CMSException thrown for any code stops the loop at that code.
   */
  @Override
  @Transactional
  public List<Pair> changeListOfPrimeContractRouteStatus(
      List<String> primeContractRouteCodeList, PrimeContractRouteStatus toStatus) {
    List<Pair> unsuccessfulChangeStatusList = new ArrayList<>();
    for (String primeContractRouteCode : primeContractRouteCodeList) {
      StateTransitionResponseCode strc =
          changePrimeContractRouteStatus(primeContractRouteCode, toStatus);
      // Routes that changed successfully leave no entry, so an empty list means none came back as
      // NOT_AUTHORISED or INVALID_STATE.
      if (strc.equals(StateTransitionResponseCode.NOT_AUTHORISED)) {
        unsuccessfulChangeStatusList.add(
            Pair.of(primeContractRouteCode, "User cannot access the required resource"));
      } else if (strc.equals(StateTransitionResponseCode.INVALID_STATE)) {
        unsuccessfulChangeStatusList.add(
            Pair.of(primeContractRouteCode, "Invalid status change requested!"));
      }
    }
    return unsuccessfulChangeStatusList;
  }

  @Override
  public List<PrimeContractRoute> getPrimeContractRouteByStatusInAndLastUpdatedTimestampRange(
      List<PrimeContractRouteStatus> statuses, DateTime fromTime, DateTime toTime) {
    return primeContractRouteRepository.findByStatusInAndUpdatedTimestampBetweenAndIsActiveIsTrue(
        statuses, fromTime, toTime);
  }

  @Override
  public List<PrimeContractRoute> getPrimeContractRouteByStatusAndExpiryDateRange(
      PrimeContractRouteStatus status, DateTime fromTime, DateTime toTime) {
    return primeContractRouteRepository.findByStatusAndRouteExpiryDateBetweenAndIsActiveIsTrue(
        status, fromTime, toTime);
  }

  /**
   * Active rows whose expiry is before now and whose status is one of the six listed. EXPIRED,
   * DISCARDED and PENDING_CONTRACT_APPROVAL are not in the list.
   */
  @Override
  public List<PrimeContractRoute> getToBeExpiredPrimeContractRoutes() {
    return primeContractRouteRepository.findByStatusInAndRouteExpiryDateIsBeforeAndIsActiveIsTrue(
        Arrays.asList(
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.ACTIVE,
            PrimeContractRouteStatus.APPROVED,
            PrimeContractRouteStatus.REJECTED),
        DateTime.now());
  }

  /**
   * Same status list as getToBeExpiredPrimeContractRoutes, but selected by the forceExpire flag
   * instead of the expiry date.
   */
  @Override
  public List<PrimeContractRoute> getForceExpiredPrimeContractRoutes() {
    return primeContractRouteRepository.findByStatusInAndForceExpireIsTrueAndIsActiveIsTrue(
        Arrays.asList(
            PrimeContractRouteStatus.NOT_SUBMITTED,
            PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,
            PrimeContractRouteStatus.PENDING_BD_OWNER,
            PrimeContractRouteStatus.ACTIVE,
            PrimeContractRouteStatus.APPROVED,
            PrimeContractRouteStatus.REJECTED));
  }

  /**
   * APPROVED active rows whose effective date has passed, i.e. those checkForAutoStateChange would
   * move to ACTIVE.
   */
  @Override
  public List<PrimeContractRoute> getToBeActivatedPrimeContractRoutes() {
    return primeContractRouteRepository.findByStatusAndRouteEffectiveDateIsBeforeAndIsActiveIsTrue(
        PrimeContractRouteStatus.APPROVED, DateTime.now());
  }

  /**
   * Lists ACTIVE or EXPIRED routes with exactly the given route's hash, most recently updated
   * first, each as a code and node description built by createRouteDetails.
   */
  @Override
  public List<RouteDetailsDTO> getAllPrimeContractRouteDetailsByMatchingRoute(String contractRouteCode) {
    // EXISTING CONTRACT ROUTE
    PrimeContractRoute contractRoute = primeContractRouteRepository.findByCodeAndIsActive(contractRouteCode, true);
    if (contractRoute == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "Existing Contract Route not found.");
    }
    log.info("ContractRouteHash: {}", contractRoute.getContractRouteHash());
    // ACTIVE, EXPIRED ROUTES
    List<PrimeContractRouteStatus> statuses = new ArrayList<>();
    statuses.add(PrimeContractRouteStatus.ACTIVE);
    statuses.add(PrimeContractRouteStatus.EXPIRED);
    List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository.findByContractRouteHashAndStatusInAndIsActiveOrderByUpdatedTimestampDesc(
        contractRoute.getContractRouteHash(), statuses, true);
    log.info("Contract Routes Found: {}", primeContractRouteList);
    // Collectors.toMap on ids, so createRouteDetails can find a round trip's return leg when it is
    // in the same list.
    Map<Long, PrimeContractRoute> routeIdToRouteMap = primeContractRouteList.stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    return createRouteDetails(primeContractRouteList, routeIdToRouteMap);
  }

  /**
   * Lists ACTIVE or EXPIRED routes of the same client, service type, freight type and vehicle type
   * as the given route, from any of the client's contracts, most recently updated first. With
   * filterRouteType true the trip type must match as well. With false the trip type segment
   * becomes a wildcard, as in the example pattern C1_{service}_%_REGULAR_V%.
   */
  @Override
  public List<RouteDetailsDTO> getAllPrimeContractRouteDetails(String contractRouteCode, Boolean filterRouteType) {
    // EXISTING CONTRACT ROUTE
    PrimeContractRoute contractRoute = primeContractRouteRepository.findByCodeAndIsActive(contractRouteCode, true);
    if (contractRoute == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "Existing Contract Route not found.");
    }
    ClientContract contract = clientContractService.getClientContractById(contractRoute.getContractId());
    if (contract == null) {
      throw new CMSException(ResponseStatus.NOT_FOUND.getErrorCode(), "Contract Route Code is not tagged to any Contract.");
    }
    log.info("Searching alternate routes for route {} contract {} client {} service type {}",
        contractRouteCode, contract.getCode(), contract.getClientCode(), contract.getServiceType());

    // FIND CONTRACT ROUTES IN THE SAME CONTRACT SCOPE, INCLUDING EXPIRED ROUTES
    String routeHashLike = contract.getClientCode()
        .concat("_")
        .concat(contract.getServiceType().name())
        .concat("_")
        .concat(filterRouteType ? contractRoute.getTripType().name() : "%")
        .concat("_")
        .concat(contractRoute.getFreightType().name())
        .concat("_")
        .concat(contractRoute.getVehicleType())
        .concat("%");
    log.info("ContractRouteHashLike: {}", routeHashLike);
    List<PrimeContractRouteStatus> statuses = new ArrayList<>();
    statuses.add(PrimeContractRouteStatus.ACTIVE);
    statuses.add(PrimeContractRouteStatus.EXPIRED);
    List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository.findByContractRouteHashLikeAndStatusInAndIsActiveOrderByUpdatedTimestampDesc(
        routeHashLike, statuses, true)
        .stream()
            // keep only routes with exactly the same vehicle type, as the LIKE pattern may match more
            .filter(route -> contractRoute.getVehicleType().equals(route.getVehicleType()))
        .collect(Collectors.toList());
    log.info("Contract Routes Found: {}", primeContractRouteList);
    Map<Long, PrimeContractRoute> routeIdToRouteMap = primeContractRouteList.stream()
        .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
    return createRouteDetails(primeContractRouteList, routeIdToRouteMap);
  }

  /**
   * Describes each route as its code, " - ", and the text CommonUtils builds from its nodes with
   * '-'. When its roundTripRefId points to a route in the same list, '|' and that route's node
   * text follow. Return legs in the list still get their own entry.
   */
  private List<RouteDetailsDTO> createRouteDetails(List<PrimeContractRoute> primeContractRouteList,
                                                   Map<Long, PrimeContractRoute> routeIdToRouteMap) {
    List<RouteDetailsDTO> routeDetailsDTOList = new ArrayList<>();
    primeContractRouteList.forEach(primeContractRoute -> {
      StringBuilder sb = new StringBuilder().append(primeContractRoute.getCode())
          .append(" - ");
      sb.append(CommonUtils.getRouteNodeNamesDelimitedBy(primeContractRoute, "-"));
      if (routeIdToRouteMap.containsKey(primeContractRoute.getRoundTripRefId())) {
        sb.append("|");
        sb.append(CommonUtils.getRouteNodeNamesDelimitedBy(routeIdToRouteMap.get(primeContractRoute.getRoundTripRefId()),
            "-"));
      }
      routeDetailsDTOList.add(RouteDetailsDTO.builder().routeCode(primeContractRoute.getCode()).routeDetails(sb.toString()).build());
    });
    return routeDetailsDTOList;
  }

  /**
   * Joins detail node names with '-' after sorting the details by sequence in place.
   */
  private String buildContractRoute(List<PrimeContractRouteDetail> contractRouteDetails) {
    StringBuilder contractRoute = new StringBuilder();
    contractRouteDetails.sort(Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
    List<String> cities = new ArrayList<>();
    contractRouteDetails.forEach(route -> cities.add(route.getContractNodeName()));
    return String.join("-", cities);
  }

  /**
   * Moves a route to the status its dates call for, as the system user. If contractExpired is set
   * or the expiry has passed, a route not yet EXPIRED or DISCARDED is expired when ACTIVE or
   * APPROVED and discarded otherwise. Failing that, an APPROVED route whose effective date has
   * passed is activated. Each change goes through changePrimeContractRouteStatus, so approval
   * checks, overlap handling and notification apply. A null route is ignored.
   */
  @Override
  public void checkForAutoStateChange(PrimeContractRoute primeContractRoute, boolean contractExpired) {
    if (primeContractRoute == null)
      return;
    log.info("Checking auto state change for prime contract route : {}, effective time : {}, expiry time : {}, current time : {}",
        primeContractRoute.getId(), primeContractRoute.getRouteEffectiveDate(),
        primeContractRoute.getRouteExpiryDate(), DateTime.now());

    String oldUserName = UserContext.current().getUsername();
    Set<String> authorities = UserContext.current().getAccessRoleSet();
    // A context without roles gets a new set, which is stored back on the context, so the system
    // role can be added.
    if (CollectionUtils.isEmpty(authorities))
      authorities = new HashSet<>();
    authorities.add(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
    UserContext.current().setAccessRoleSet(authorities);
    UserContext.current().setUsername("SYSTEM");

    PrimeContractRouteStatus status = primeContractRoute.getStatus();
    // Being past expiry takes precedence: an APPROVED route that has both started and expired is
    // expired, not activated.
    boolean forceExpire = contractExpired || primeContractRoute.getRouteExpiryDate().isBeforeNow();
    if (!PrimeContractRouteStatus.EXPIRED.equals(status) && !PrimeContractRouteStatus.DISCARDED.equals(status) && forceExpire) {
      if (CommonUtils.equalsAny(status, PrimeContractRouteStatus.ACTIVE, PrimeContractRouteStatus.APPROVED)) {
        log.info("Prime Contract Route id : {} should be expired", primeContractRoute.getId());
        changePrimeContractRouteStatus(primeContractRoute.getCode(), PrimeContractRouteStatus.EXPIRED);
      } else {
        log.info("Prime Contract Route id : {} should be discarded", primeContractRoute.getId());
        changePrimeContractRouteStatus(primeContractRoute.getCode(), PrimeContractRouteStatus.DISCARDED);
      }
    } else if (PrimeContractRouteStatus.APPROVED.equals(status) && primeContractRoute.getRouteEffectiveDate().isBeforeNow()) {
      log.info("Prime Contract Route id : {} should be activated", primeContractRoute.getId());
      changePrimeContractRouteStatus(primeContractRoute.getCode(), PrimeContractRouteStatus.ACTIVE);
    }

    // Puts the previous username back and removes the system role from the context's role set.
    UserContext.current().setUsername(oldUserName);
    UserContext.current().getAccessRoleSet().remove(Role.ROLE_CMS_SYSTEM_SERVICE.toString());
  }

  /**
   * Counts routes per status for a contract. A null repository result gives an empty map.
   */
  @Override
  public Map<PrimeContractRouteStatus, Long> getPrimeContractRouteStatusMap(Long contractId) {
    List<PrimeContractRouteStatusPojo> primeContractRouteStatusPojos = primeContractRouteRepository.countPrimeContractRouteStatus(contractId);
    if (primeContractRouteStatusPojos == null)
      return new HashMap<>();
    return primeContractRouteStatusPojos.stream()
        .collect(Collectors.toMap(PrimeContractRouteStatusPojo::getPrimeContractRouteStatus, PrimeContractRouteStatusPojo::getCountStatus));
  }

  /**
   * Builds a route code from the contract code's second and third '-' separated parts, the first
   * letters of trip and freight type, and the contract's next route sequence value padded to five
   * digits. Example: contract C-AB-12, ROUND_TRIP, SPOT and sequence 42 give R-AB-12-RS00042. The
   * contract code needs at least three parts, or the array index throws.
   */
  private String constructNewCode(ClientContract clientContract, FreightType freightType, TripType tripType) {
    String[] contractCodeArray = clientContract.getCode()
        .split("-");
    int nexSeq = sequenceService.getAndUpdateNextSequence(CMSEntityType.ROUTE, clientContract.getId()
        .toString());
    return String.format("R-%s-%s-%s%s%05d", contractCodeArray[1], contractCodeArray[2], tripType.name()
        .charAt(0), freightType.name()
        .charAt(0), nexSeq);
  }

  /**
   * Validates a create or update request and normalises it in place. It runs per-leg charge-basis
   * checks, the date window, fuel surcharge attributes, node lists and per-leg values, then GVW
   * attributes. Both attribute lists are first grouped by name, and the request's list must be
   * non-null. Several steps rewrite the DTO, such as clearing SPOT charges or dropping FSC and GVW
   * attributes.
   */
  private void validatePrimeRouteTripTypeDto(PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
                                           ClientContract clientContract,
                                           boolean isUpdate) {
    MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap = new LinkedMultiValueMap<>();
    MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap = new LinkedMultiValueMap<>();
    primeContractRouteRequestDTO.getAttributes()
        .forEach(attr -> routeAttributeMultiMap.add(attr.getName(), attr));
    clientContract.getAttributes()
        .forEach(attr -> contractAttributeMultiMap.add(attr.getName(), attr));
    validateFreightChargeFields(primeContractRouteRequestDTO.getFreightType(), primeContractRouteRequestDTO.getPrimeContractRouteDTOOneWay());
    if (primeContractRouteRequestDTO.getTripType()
        .equals(TripType.ROUND_TRIP)) {
      validateFreightChargeFields(primeContractRouteRequestDTO.getFreightType(), primeContractRouteRequestDTO.getPrimeContractRouteDTORoundTrip());
    }
    validateRouteDates(primeContractRouteRequestDTO, clientContract);
    validateFscAttributes(primeContractRouteRequestDTO, routeAttributeMultiMap, contractAttributeMultiMap);
    validateContractRouteDto(primeContractRouteRequestDTO);
    validateGVWAttributes(primeContractRouteRequestDTO, routeAttributeMultiMap, isUpdate);
  }

  /**
   * SPOT routes lose any GVW attributes. For other routes GVW_APPLICABILITY must be present on
   * create; on update a missing value counts as NOT_APPLICABLE. The value must name a
   * GVWChargeBasis. PER_TRIP then needs a GVW_SURCHARGE_RATE above zero, and PERCENTAGE one
   * strictly between 0 and 100.
   */
  private void validateGVWAttributes(PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
                                     MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap,
                                     boolean isUpdate) {
    if (FreightType.SPOT.equals(primeContractRouteRequestDTO.getFreightType())) {
      // remove unnecessary GVW values for attributes for SPOT routes
      primeContractRouteRequestDTO.getAttributes()
          .removeIf(attributeDTO -> Sets.newHashSet(
              RouteAttributeKey.GVW_APPLICABILITY.name(),
              RouteAttributeKey.GVW_SURCHARGE_RATE.name()
          ).contains(attributeDTO.getName()));
      // The grouped map is trimmed too, so it holds the same GVW entries as the DTO list.
      routeAttributeMultiMap.remove(RouteAttributeKey.GVW_APPLICABILITY.name());
      routeAttributeMultiMap.remove(RouteAttributeKey.GVW_SURCHARGE_RATE.name());

      return;
    }

    // GVW_APPLICABILITY is mandatory, except on updates
    if (!routeAttributeMultiMap.containsKey(RouteAttributeKey.GVW_APPLICABILITY.name()) && !isUpdate) {
      throw new CMSException(String.format("Field %s is missing", RouteAttributeKey.GVW_APPLICABILITY.name()));
    }

    // Only the first GVW_APPLICABILITY entry is read.
    String gvwChargeBasisValue = Optional.ofNullable(routeAttributeMultiMap.getFirst(RouteAttributeKey.GVW_APPLICABILITY.name()))
        .map(ContractRouteAttributeDTO::getValue)
        .orElse(GVWChargeBasis.NOT_APPLICABLE.name());

    if (!Arrays.stream(GVWChargeBasis.values()).map(Enum::name)
        .collect(Collectors.toSet())
        .contains(gvwChargeBasisValue)) {
      throw new CMSException(String.format("Invalid value of Field %s", RouteAttributeKey.GVW_APPLICABILITY.name()));
    }

    GVWChargeBasis gvwChargeBasis = GVWChargeBasis.valueOf(gvwChargeBasisValue);

    switch (gvwChargeBasis) {
      case PER_TRIP:
        validatePositiveDecimal(routeAttributeMultiMap.getFirst(RouteAttributeKey.GVW_SURCHARGE_RATE.name()),
            RouteAttributeKey.GVW_SURCHARGE_RATE.name());
        break;

      case PERCENTAGE:
        validatePercentage(routeAttributeMultiMap.getFirst(RouteAttributeKey.GVW_SURCHARGE_RATE.name()),
            RouteAttributeKey.GVW_SURCHARGE_RATE.name());
        break;

      default:
        break;
    }
  }

  /**
   * Builds on validatePositiveDecimal, so 99.5 passes while both 100 and 0 fail.
   */
  private void validatePercentage(ContractRouteAttributeDTO attributeDTO, String field) {
    BigDecimal percentage = validatePositiveDecimal(attributeDTO, field);
    // percentage should be between >0 and <100
    if (percentage.compareTo(new BigDecimal(100)) >= 0) {
      throw new CMSException(String.format("Invalid value of Field %s", field));
    }
  }

  /**
   * Parses the attribute and rejects zero and negative values, returning the parsed number for
   * further range checks.
   */
  private BigDecimal validatePositiveDecimal(ContractRouteAttributeDTO attributeDTO, String field) {
    BigDecimal decimal = validateBigDecimal(attributeDTO, field);
    // value should be > 0
    if (decimal.compareTo(BigDecimal.ZERO) <= 0) {
      throw new CMSException(String.format("Invalid value of Field %s", field));
    }
    return decimal;
  }

  /**
   * A missing attribute and an unparsable value give different messages. The parse failure is
   * logged with its full stack trace.
   */
  private BigDecimal validateBigDecimal(ContractRouteAttributeDTO attributeDTO, String field) {
    if (attributeDTO == null) {
      // attribute does not exist.
      throw new CMSException(String.format("Field %s is missing", field));
    }

    try {
      return new BigDecimal(attributeDTO.getValue());
    } catch (Exception e) {
      log.error("Failed to parse decimal value {}, error: {}", field, ExceptionUtils.getFullStackTrace(e));
      throw new CMSException(String.format("Invalid value of Field %s", field));
    }
  }

  /**
   * Non-SPOT legs need a charge basis, and a UOM quantity unless the basis is the literal "Per
   * Trip".
   */
  private void validateFreightChargeFields (FreightType freightType, PrimeContractRouteDTO primeContractRouteDTO) {
    if(!freightType.equals(FreightType.SPOT)) {
      if(primeContractRouteDTO.getChargeBasis() == null) {
        throw new CMSException(String.format("Charge Basis is mandatory for %s routes", freightType.getStr()));
      }
      if(!primeContractRouteDTO.getChargeBasis().equals("Per Trip") && primeContractRouteDTO.getStandardUomQuantity() == null) {
        throw new CMSException(String.format("Standard Uom Quantity is mandatory for %s charge basis", primeContractRouteDTO.getChargeBasis()));
      }
    }
  }

  /**
   * Validates fuel surcharge (FSC) settings for non-SPOT routes, driven by the contract's
   * BASE_DIESEL_RATE_TYPE. DIFFERENT means each route carries its own FSC: the route's
   * FUEL_SURCHARGE_APPLICABILITY picks full FSC validation, a required custom clause, or clearing
   * every FSC field and attribute. SAME means the contract carries it.
   */
  private void validateFscAttributes(PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap,
      MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap) {

    if(FreightType.SPOT.equals(primeContractRouteRequestDTO.getFreightType())) {
      return;
    }

    validateContractField(contractAttributeMultiMap, ContractAttributeKey.BASE_DIESEL_RATE_TYPE.name(),
        Sets.newHashSet(ContractAttributeValue.SAME.name(), ContractAttributeValue.DIFFERENT.name()),
        "Diesel Rate Type(Same / Different for all Routes)");

    // Only the first BASE_DIESEL_RATE_TYPE value drives the switch. validateContractField above
    // has checked that every value under the key is SAME or DIFFERENT.
    String dieselRateType = contractAttributeMultiMap.get(ContractAttributeKey.BASE_DIESEL_RATE_TYPE.name()).get(0).getValue();
    switch (ContractAttributeValue.valueOf(dieselRateType)) {
      case DIFFERENT: {
        validateFuelSurchargeApplicability(routeAttributeMultiMap);
        String fscApplicability = routeAttributeMultiMap.get(RouteAttributeKey.FUEL_SURCHARGE_APPLICABILITY.name()).get(0).getValue();
        // valueOf cannot fail here, because validateFuelSurchargeApplicability has just checked
        // every value against RouteAttributeValue names.
        switch (RouteAttributeValue.valueOf(fscApplicability)) {
          case UPDATE_EXISTING_BASE_RATE:
          case BILL_AS_SEPARATE_LINE_ITEM:
          case CLIENT_ALIGNED_BASE_RATE_REVISION:
            validateFscFields(primeContractRouteRequestDTO, routeAttributeMultiMap);
            return;
          case APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION:
            validateRouteField(routeAttributeMultiMap, RouteAttributeKey.CUSTOM_CLAUSE.name(), null, "Custom Clause");
            return;
          case NOT_APPLICABLE:
            ignoreFSCFields(primeContractRouteRequestDTO);
            ignoreFSCAttributes(primeContractRouteRequestDTO);
            return;
          // Other RouteAttributeValue names pass with no further FSC checks and keep their
          // attributes.
          default:
            return;
        }
      }
      case SAME: {
        // fuel surcharge is set on the contract, so route level FSC attributes are dropped below
        String fscApplicability = contractAttributeMultiMap.get(RouteAttributeKey.FUEL_SURCHARGE_APPLICABILITY.name()).get(0).getValue();
        // The applicability is read from the contract's attributes. The clause type check is
        // skipped when it is NOT_APPLICABLE or manual input.
        if (!Sets.newHashSet(ContractAttributeValue.NOT_APPLICABLE.name(), ContractAttributeValue.APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION.name())
            .contains(fscApplicability)) {
          validateFuelSurchargeClauseType(primeContractRouteRequestDTO, contractAttributeMultiMap);
        }
      }
      default:
        ignoreFSCAttributes(primeContractRouteRequestDTO);
        break;
    }
  }

  /**
   * The contract attribute must exist under the key. When values is non-empty, every entry under
   * the key must be one of them; a null or empty set checks presence only.
   */
  private void validateContractField(MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap, String key,
      Set<String> values, String fieldName) {
    if (!contractAttributeMultiMap.containsKey(key)) {
      throw new CMSException(String.format("Field %s is missing", fieldName));
    }

    if (!CollectionUtils.isEmpty(values)) {
      if (contractAttributeMultiMap.get(key).stream().anyMatch(att -> !values.contains(att.getValue()))) {
        throw new CMSException(String.format("Invalid value of Field %s", fieldName));
      }
    }
  }

  /**
   * The same rule as validateContractField, applied to the request's route attributes.
   */
  private void validateRouteField(MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap, String key,
      Set<String> values, String fieldName) {
    if (!routeAttributeMultimap.containsKey(key)) {
      throw new CMSException(String.format("Field %s is missing", fieldName));
    }

    if (!CollectionUtils.isEmpty(values)) {
      if (routeAttributeMultimap.get(key).stream().anyMatch(att -> !values.contains(att.getValue()))) {
        throw new CMSException(String.format("Invalid value of Field %s", fieldName));
      }
    }
  }

  /**
   * The first value under the key must parse as a Double and lie within the bounds, ends included;
   * a null bound is open. Example with 0 and 100: 100 passes, 100.1 and -1 fail.
   */
  private void validatePrice(MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultimap, String key,
      String fieldName, Double minValue, Double maxValue) {
    if (!routeAttributeMultimap.containsKey(key)) {
      throw new CMSException(String.format("Field %s is missing", fieldName));
    }
    Double value = null;
    try {
      value = Double.valueOf(routeAttributeMultimap.get(key).get(0).getValue());
    }
    catch (Exception e) {
      throw new CMSException(String.format("Invalid value of Field %s", fieldName));
    }
    if ((minValue != null && value < minValue) || (maxValue != null && value > maxValue)) {
      throw new CMSException(String.format("Field %s is not in the permitted range.", fieldName));
    }
  }

  /**
   * The contract's CLAUSE_TYPE must be MILEAGE_CLAUSE or COMPONENT_CLAUSE. A mileage clause
   * requires a route distance within the configured range.
   */
  private void validateFuelSurchargeClauseType(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ClientContractAttribute> contractAttributeMultiMap) {
    validateContractField(
        contractAttributeMultiMap,
        ContractAttributeKey.CLAUSE_TYPE.name(),
        Sets.newHashSet(
            ContractAttributeValue.MILEAGE_CLAUSE.name(),
            ContractAttributeValue.COMPONENT_CLAUSE.name()),
        "Fuel Surcharge Clause Type");
    String clauseType =
        contractAttributeMultiMap.get(ContractAttributeKey.CLAUSE_TYPE.name()).get(0).getValue();
    // for mileage clause validation
    switch (ContractAttributeValue.valueOf(clauseType)) {
      case MILEAGE_CLAUSE:
        validateMileageClauseValues(primeContractRouteRequestDTO);
        break;
      case COMPONENT_CLAUSE:
      default:
        // A component clause does not use distance, so the request's route distance is cleared and
        // conversion stores none.
        primeContractRouteRequestDTO.setRouteDistance(null);
        break;
    }
  }

  /**
   * Full FSC validation for a route with its own rate. Derivation, benefit, diesel cities and rate
   * source must be present and valid. Rates are then checked as the derivation requires, followed
   * by clause, tolerance and billing settings.
   */
  private void validateFscFields(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.DIESEL_RATE_DERIVATION.name(),
        Arrays.stream(DieselRateDerivation.values())
            .map(DieselRateDerivation::name)
            .collect(Collectors.toSet()),
        "Diesel Rate Derivation");
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.FSC_BENIFIT.name(),
        Arrays.stream(FuelSurchargeBenefit.values())
            .map(FuelSurchargeBenefit::name)
            .collect(Collectors.toSet()),
        "Fuel Surcharge Benefit");
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.CITIES_FOR_DIESEL_RATE.name(),
        null,
        "Cities for Diesel Rate");
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.DIESEL_RATE_SOURCE.name(),
        Arrays.stream(DieselRateSource.values())
            .map(DieselRateSource::name)
            .collect(Collectors.toSet()),
        "Diesel Rate Source");
    String dieselRateDerivation =
        routeAttributeMultiMap
            .get(RouteAttributeKey.DIESEL_RATE_DERIVATION.name())
            .get(0)
            .getValue();
    // ENTER_MANUALLY needs a DIESEL_PRICE within the configured limits. SYSTEM_CALCULATED needs a
    // past DIESEL_RATE_AS_ON_DATE and a diesel rate for each city at that date.
    switch (DieselRateDerivation.valueOf(dieselRateDerivation)) {
      case ENTER_MANUALLY:
        validatePrice(
            routeAttributeMultiMap,
            RouteAttributeKey.DIESEL_PRICE.name(),
            "Manual Diesel Price",
            Constants.DIESEL_PRICE_LOWER_LIMIT,
            Constants.DIESEL_PRICE_UPPER_LIMIT);
        break;
      case SYSTEM_CALCULATED:
        Long dieselRateTimestamp = validateDieselDate(routeAttributeMultiMap);
        validateRatesFromMetastore(
            primeContractRouteRequestDTO, routeAttributeMultiMap, dieselRateTimestamp);
        break;
      default:
        break;
    }
    // rates are always checked against the current date as well
    validateRatesFromMetastore(
        primeContractRouteRequestDTO, routeAttributeMultiMap, System.currentTimeMillis());
    // Clause, tolerance and billing checks each read attributes straight from the grouped map.
    validateClause(primeContractRouteRequestDTO, routeAttributeMultiMap);
    validateToleranceFields(routeAttributeMultiMap);
    validateDieselBillingDerivation(routeAttributeMultiMap);
  }

  /**
   * BILLING_DIESEL_RATE must be one of three values. AVERAGE_OF_DAYS needs a FORTNIGHTLY or
   * MONTHLY billing period. SPECIFIC_DAYS also needs the day list, checked against that period;
   * TRIP_START_DATE needs nothing more.
   */
  private void validateDieselBillingDerivation(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.BILLING_DIESEL_RATE.name(),
        Sets.newHashSet(
            RouteAttributeValue.AVERAGE_OF_DAYS.name(),
            RouteAttributeValue.SPECIFIC_DAYS.name(),
            RouteAttributeValue.TRIP_START_DATE.name()),
        "Billing Diesel Rate");
    String billingDieselRate =
        routeAttributeMultiMap
            .get(RouteAttributeKey.BILLING_DIESEL_RATE.name())
            .get(0)
            .getValue();
    switch (RouteAttributeValue.valueOf(billingDieselRate)) {
      case AVERAGE_OF_DAYS:
        validateRouteField(
            routeAttributeMultiMap,
            RouteAttributeKey.DIESEL_BILLING_PERIOD.name(),
            Sets.newHashSet(
                RouteAttributeValue.FORTNIGHTLY.name(), RouteAttributeValue.MONTHLY.name()),
            "Billing Period Type");
        break;
      case SPECIFIC_DAYS:
        validateRouteField(
            routeAttributeMultiMap,
            RouteAttributeKey.DIESEL_BILLING_PERIOD.name(),
            Sets.newHashSet(
                RouteAttributeValue.FORTNIGHTLY.name(), RouteAttributeValue.MONTHLY.name()),
            "Billing Period Type");
        validateRouteField(
            routeAttributeMultiMap,
            RouteAttributeKey.DAY_OF_DIESEL_BILLING_PERIOD.name(),
            null,
            "Specific Days for Diesel Billing Rate");
        validateDays(routeAttributeMultiMap);
        break;
      case TRIP_START_DATE:
      default:
        break;
    }
  }

  /**
   * The day list is comma-separated, and each day must lie in 1..15 for FORTNIGHTLY or 1..31
   * otherwise. Example: FORTNIGHTLY with "1,15" passes, and "1,16" fails. A part that is not a
   * plain integer, spaces included, makes parseInt throw NumberFormatException instead of
   * CMSException.
   */
  private void validateDays(MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    RouteAttributeValue dieselBillingPeriod =
        RouteAttributeValue.valueOf(
            routeAttributeMultiMap
                .get(RouteAttributeKey.DIESEL_BILLING_PERIOD.name())
                .get(0)
                .getValue());
    String specificDays =
        routeAttributeMultiMap
            .get(RouteAttributeKey.DAY_OF_DIESEL_BILLING_PERIOD.name())
            .get(0)
            .getValue();
    int minValue = 1;
    int maxValue = RouteAttributeValue.FORTNIGHTLY.equals(dieselBillingPeriod) ? 15 : 31;
    if (Arrays.stream(specificDays.split(",")).map(Integer::parseInt)
        .anyMatch(day -> day < minValue || day > maxValue)) {
      throw new CMSException(String.format("Specific Days can only be between %d and %d", minValue, maxValue));
    }
  }

  /**
   * TOLERANCE_BAND must be APPLICABLE or NOT_APPLICABLE. APPLICABLE then needs a RUPEE or
   * PERCENTAGE type, an amount from 0 to 100 with both ends allowed, and an
   * EXCLUDE_TOLERANCE_RANGE entry. The same 0..100 bound applies to both types.
   */
  private void validateToleranceFields(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.TOLERANCE_BAND.name(),
        Sets.newHashSet(
            RouteAttributeValue.APPLICABLE.name(), RouteAttributeValue.NOT_APPLICABLE.name()),
        "Tolerance Applicability");
    String toleranceApplicability =
        routeAttributeMultiMap
            .get(RouteAttributeKey.TOLERANCE_BAND.name())
            .get(0)
            .getValue();
    if (RouteAttributeValue.APPLICABLE.name().equals(toleranceApplicability)) {
      validateRouteField(
          routeAttributeMultiMap,
          RouteAttributeKey.TOLERANCE_TYPE.name(),
          Sets.newHashSet(RouteAttributeValue.RUPEE.name(), RouteAttributeValue.PERCENTAGE.name()),
          "Tolerance Type");
      validatePrice(
          routeAttributeMultiMap,
          RouteAttributeKey.TOLERANCE_AMOUNT.name(),
          "Tolerance Amount",
          0D,
          100D);
      validateRouteField(
          routeAttributeMultiMap,
          RouteAttributeKey.EXCLUDE_TOLERANCE_RANGE.name(),
          null,
          "Exclude Tolerance Range");
    }
  }

  /**
   * The route-level CLAUSE_TYPE must be COMPONENT_CLAUSE or MILEAGE_CLAUSE. A component clause
   * needs a fuel percentage from 0 to 100. A mileage clause needs a positive route distance and a
   * mileage entry for the forward leg's vehicle type.
   */
  private void validateClause(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        ContractAttributeKey.CLAUSE_TYPE.name(),
        Sets.newHashSet(
            RouteAttributeValue.COMPONENT_CLAUSE.name(), RouteAttributeValue.MILEAGE_CLAUSE.name()),
        "Component Clause");
    String clause =
        routeAttributeMultiMap.get(ContractAttributeKey.CLAUSE_TYPE.name()).get(0).getValue();
    switch (RouteAttributeValue.valueOf(clause)) {
      case COMPONENT_CLAUSE:
        validatePrice(
            routeAttributeMultiMap,
            RouteAttributeKey.FUEL_COMPONENT_IN_PERCENTAGE.name(),
            "Fuel Component Percentage",
            0.0,
            100.0);
        break;
      case MILEAGE_CLAUSE:
        if (primeContractRouteRequestDTO.getRouteDistance() == null
            || primeContractRouteRequestDTO.getRouteDistance() <= 0) {
          throw new CMSException("Invalid value for route distance");
        } else {
          validateMileageForVehicle(
              primeContractRouteRequestDTO.getPrimeContractRouteDTOOneWay().getVehicleType(),
              routeAttributeMultiMap);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Mileage attributes come in pairs linked by sequence: a VEHICLE_TYPE_FOR_MILEAGE entry whose
   * value is the vehicle type, and a MILEAGE_PER_VEHICLE_TYPE entry with the same sequence.
   * Example: vehicle V listed at sequence 2 passes only if some mileage entry has sequence 2.
   */
  private void validateMileageForVehicle(
      String vehicleType, MultiValueMap<String, ContractRouteAttributeDTO> attributeMap) {
    if (attributeMap.containsKey("VEHICLE_TYPE_FOR_MILEAGE")
        && attributeMap.containsKey("MILEAGE_PER_VEHICLE_TYPE")) {
      Optional<ContractRouteAttributeDTO> vehicleTypeAttribute =
          attributeMap.get("VEHICLE_TYPE_FOR_MILEAGE").stream()
              .filter(att -> att.getValue().equals(vehicleType))
              .findAny();
      if (!vehicleTypeAttribute.isPresent()
          || attributeMap.get("MILEAGE_PER_VEHICLE_TYPE").stream()
              .noneMatch(
                  att ->
                      att.getSequence().equals(vehicleTypeAttribute.get().getSequence()))) {
        throw new CMSException("Mileage for vehicle missing");
      }
    } else {
      throw new CMSException("Mileage for vehicle missing");
    }
  }

  /**
   * DIESEL_RATE_AS_ON_DATE holds epoch milliseconds as text, and the parsed value is returned. A
   * future instant is rejected, and a non-numeric value makes Long.valueOf throw
   * NumberFormatException.
   */
  private Long validateDieselDate(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.DIESEL_RATE_AS_ON_DATE.name(),
        null,
        "Diesel Rate as on Date");
    Long dieselRateTimestamp =
        Long.valueOf(
            routeAttributeMultiMap
                .get(RouteAttributeKey.DIESEL_RATE_AS_ON_DATE.name())
                .get(0)
                .getValue());
    if (new DateTime(dieselRateTimestamp).isAfter(DateTime.now())) {
      throw new CMSException("Diesel rate date cannot be in future");
    }
    return dieselRateTimestamp;
  }

  /**
   * Fetches diesel prices for the request's diesel city codes from the given source at the
   * timestamp. It requires as many rates as requested cities, and each returned city must be one
   * of those requested. Example: cities A and B with only A's rate found fail on the count.
   */
  private void validateRatesFromMetastore(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap,
      Long dieselRateTimestamp) {
    String dieselRateSource =
        routeAttributeMultiMap
            .get(RouteAttributeKey.DIESEL_RATE_SOURCE.name())
            .get(0)
            .getValue();
    List<DieselMasterDTO> rates =
        metaStoreService.fetchDieselPrice(
            primeContractRouteRequestDTO.getDieselCitiesCode(),
            DieselSource.valueOf(dieselRateSource),
            dieselRateTimestamp);
    if (rates.size() != primeContractRouteRequestDTO.getDieselCitiesCode().size()) {
      throw new CMSException(
          String.format(
              "Diesel Price not found for specified city and source for %s",
              new DateTime(dieselRateTimestamp).toString("dd-MM-yyyy")));
    }
    for (String inputCity : rates.stream()
        .map(DieselMasterDTO::getCity).collect(Collectors.toList())) {
      if (primeContractRouteRequestDTO.getDieselCitiesCode().indexOf(inputCity) == -1) {
        throw new CMSException(
            String.format("City: %s not found for Diesel Source: %s", inputCity, dieselRateSource));
      }
    }
  }

  /**
   * The value only has to be some RouteAttributeValue name; the caller's switch decides what each
   * name leads to.
   */
  private void validateFuelSurchargeApplicability(
      MultiValueMap<String, ContractRouteAttributeDTO> routeAttributeMultiMap) {
    validateRouteField(
        routeAttributeMultiMap,
        RouteAttributeKey.FUEL_SURCHARGE_APPLICABILITY.name(),
        Arrays.stream(RouteAttributeValue.values())
            .map(RouteAttributeValue::name)
            .collect(Collectors.toSet()),
        "Fuel Surcharge Applicability");
  }

  private void validateMileageClauseValues(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    if (primeContractRouteRequestDTO.getRouteDistance() == null) {
      throw new CMSException(
          "Route Distance cannot be empty when Mileage Clause is selected in contract");
    } else {
      if (!CommonUtils.iswithinRange(
          primeContractRouteRequestDTO.getRouteDistance(),
          Constants.ROUTE_DISTANCE_LOWER_LIMIT,
          Constants.ROUTE_DISTANCE_UPPER_LIMIT)) {
        throw new CMSException(
            String.format(
                "Route Distance should be in range of %s to %s",
                Constants.ROUTE_DISTANCE_LOWER_LIMIT, Constants.ROUTE_DISTANCE_UPPER_LIMIT));
      }
    }
  }

  /**
   * The effective date must be strictly before expiry, expiry must not be in the past, and the
   * window must lie within the contract's activation and expiry timestamps. Touching either
   * contract bound is allowed.
   */
  private void validateRouteDates(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO, ClientContract clientContract) {
    if (!primeContractRouteRequestDTO
        .getRouteEffectiveDate()
        .isBefore(primeContractRouteRequestDTO.getRouteExpiryDate())) {
      throw new CMSException("Effective Date cannot be greater than or equal to Expiry Date");
    }

    if (primeContractRouteRequestDTO.getRouteExpiryDate().isBefore(DateTime.now())) {
      throw new CMSException(
          String.format(
              "Expiry date cannot be in past. Expiry Date: %s",
              primeContractRouteRequestDTO.getRouteExpiryDate().getMillis()));
    }

    if (primeContractRouteRequestDTO
            .getRouteEffectiveDate()
            .isBefore(clientContract.getActivationTimestamp())
        || primeContractRouteRequestDTO
            .getRouteExpiryDate()
            .isAfter(clientContract.getExpiryTimestamp())) {
      throw new CMSException(
          "Contract Route Activation Time window is not within contract activation time window");
    }
  }

  /**
   * Replaces the attribute list with a filtered copy: FSC attributes are removed, except
   * FUEL_SURCHARGE_APPLICABILITY with the value NOT_APPLICABLE. Names not in fscAttributes are
   * kept.
   */
  private void ignoreFSCAttributes(PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    primeContractRouteRequestDTO.setAttributes(
        primeContractRouteRequestDTO
            .getAttributes()
            .stream()
            .filter(
                attribute ->
                    !fscAttributes.contains(attribute.getName())
                        || (attribute.getName().equals("FUEL_SURCHARGE_APPLICABILITY")
                        && attribute
                            .getValue()
                            .equals("NOT_APPLICABLE")))
            .collect(Collectors.toList()));
  }

  /**
   * Clears the request's diesel fields so conversion stores no rate settings for a route without
   * fuel surcharge.
   */
  private void ignoreFSCFields(PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    primeContractRouteRequestDTO.setDieselRateDerivation(null);
    primeContractRouteRequestDTO.setDieselCitiesCode(null);
    primeContractRouteRequestDTO.setDieselRateDate(null);
    primeContractRouteRequestDTO.setDieselSource(null);
    primeContractRouteRequestDTO.setManualDieselPrice(null);
  }

  /**
   * Runs the per-leg checks plus node rules. The forward leg needs at least two nodes with no
   * equal neighbours, and so does a round trip's return leg. The return leg may not start where
   * the forward leg starts or end where it ends. Example: forward A to B with return B to A
   * passes, while return A to C fails.
   */
  private void validateContractRouteDto(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO) {
    PrimeContractRouteDTO forwardDTO =
        primeContractRouteRequestDTO.getPrimeContractRouteDTOOneWay();
    PrimeContractRouteDTO returnDTO =
        primeContractRouteRequestDTO.getPrimeContractRouteDTORoundTrip();
    validateContractRouteDto(primeContractRouteRequestDTO, forwardDTO);
    if (!CollectionUtils.isEmpty(forwardDTO.getPrimeContractRouteDetailDTOList())
        && forwardDTO.getPrimeContractRouteDetailDTOList().size() >= 2) {
      ensureDifferentConsecutiveCities(forwardDTO);
      if (primeContractRouteRequestDTO.getTripType().equals(TripType.ROUND_TRIP)) {
        validateContractRouteDto(primeContractRouteRequestDTO, returnDTO);
        if (CollectionUtils.isEmpty(returnDTO.getPrimeContractRouteDetailDTOList())
            || returnDTO.getPrimeContractRouteDetailDTOList().size() < 2) {
          throw new CMSException("Origin and destination are mandatory for return routes!");
        }
        ensureDifferentConsecutiveCities(returnDTO);
        // Lengths are read after ensureDifferentConsecutiveCities sorted both lists, so index 0
        // and the last index are origin and destination in sequence order.
        int forwardLength = forwardDTO.getPrimeContractRouteDetailDTOList().size();
        int returnLength = returnDTO.getPrimeContractRouteDetailDTOList().size();
        // validate return trip origin and destination is not as same as forward trip
        if ((forwardDTO.getPrimeContractRouteDetailDTOList().get(0).getContractNodeCode().equals(returnDTO.getPrimeContractRouteDetailDTOList().get(0).getContractNodeCode()))
            || (forwardDTO.getPrimeContractRouteDetailDTOList().get(forwardLength - 1).getContractNodeCode().equals(returnDTO.getPrimeContractRouteDetailDTOList().get(returnLength - 1).getContractNodeCode()))) {
          throw new CMSException("Return route cannot have matching origin or destination with forward route");
        }
      }
    } else {
      throw new CMSException("Origin and destination are mandatory for routes!");
    }
  }

  /**
   * Sorts nodes by sequence in place and rejects two equal codes in a row. Example: A, A, B fails,
   * while A, B, A passes.
   */
  private void ensureDifferentConsecutiveCities(PrimeContractRouteDTO forwardDTO) {
    forwardDTO.getPrimeContractRouteDetailDTOList().sort(
            Comparator.comparing(PrimeContractRouteDetailDTO::getContractRouteSequence));
    String lastLocation = null;
    for (PrimeContractRouteDetailDTO node : forwardDTO.getPrimeContractRouteDetailDTOList()) {
      if (lastLocation == null) {
        lastLocation = node.getContractNodeCode();
        continue;
      }
      if (node.getContractNodeCode().equals(lastLocation)) {
        throw new CMSException(
            "Consecutive locations cannot have same city as you have it for "
                + lastLocation);
      }
      lastLocation = node.getContractNodeCode();
    }
  }

  /**
   * Normalises and checks one leg. Non-SPOT legs need a charge basis and freight charges within 1
   * to 999999, plus a UOM quantity within 0 to 999999 unless the basis is "Per Trip", which clears
   * it. SPOT legs have charges, basis and UOM cleared. Every leg needs a TAT within 0 to 999.
   */
  private void validateContractRouteDto(
      PrimeContractRouteRequestDTO primeContractRouteRequestDTO,
      PrimeContractRouteDTO primeContractRouteDTO) {

    if (!primeContractRouteRequestDTO.getFreightType().equals(FreightType.SPOT)) {
      if (primeContractRouteDTO.getChargeBasis() == null) {
        throw new CMSException("Charge Basis cannot be empty");
      }

      if (primeContractRouteDTO.getFreightCharges() == null) {
        throw new CMSException("Freight Charges cannot be empty");
      }

      if (!CommonUtils.iswithinRange(
          primeContractRouteDTO.getFreightCharges().doubleValue(),
          1.0,
          999999.0)) {
        throw new CMSException("Freight Charges should be in range of 1 to 999999");
      }

      if ("Per Trip".equals(primeContractRouteDTO.getChargeBasis())) {
        primeContractRouteDTO.setStandardUomQuantity(null);
      } else if (!"Per Trip".equals(primeContractRouteDTO.getChargeBasis())
          && primeContractRouteDTO.getStandardUomQuantity() == null) {
        throw new CMSException("Standard UOM quantity cannot be empty");
      } else if (!CommonUtils.iswithinRange(
          primeContractRouteDTO.getStandardUomQuantity().doubleValue(), 0D, 999999D)) {
        throw new CMSException("Standard UOM quantity should be in range of 0 to 999999");
      }
    } else {
      primeContractRouteDTO.setFreightCharges(null);
      primeContractRouteDTO.setChargeBasis(null);
      primeContractRouteDTO.setStandardUomQuantity(null);
    }

    if (primeContractRouteDTO.getTat() == null
        || !CommonUtils.iswithinRange(primeContractRouteDTO.getTat(), 0L, 999L)) {
      throw new CMSException("Tat should be in range of 0 to 999");
    }

    // When green tax applies an entry type is required; without green tax any given entry type is
    // cleared.
    if (primeContractRouteDTO.getGreenTax()) {
      if (primeContractRouteDTO.getEntryTypeInDelhi() == null) {
        throw new CMSException(
            "Entry type in Delhi should not be empty when greent tax is applicable");
      }
    } else {
      primeContractRouteDTO.setEntryTypeInDelhi(null);
    }
  }

    /**
     * Records the route's initial status in the entity ledger with no from-state. A null route is
     * ignored.
     */
    private void createRouteLedger(PrimeContractRoute pcr) {
        if(pcr == null) return;

        EntityAction entityAction = EntityAction.builder()
                .entityCode(pcr.getCode())
                .entityType(EntityType.ROUTE)
                .toStateCode(pcr.getStatus().name())
                .build();
        entityApprovalService.recordTransition(entityAction);
    }

    /**
     * Maps a status to the statuses it is compared with in overlap handling. Pending, rejected and
     * not-submitted routes are compared with each other; ACTIVE and APPROVED ones with ACTIVE,
     * APPROVED and EXPIRED. Any other status throws CMSException.
     */
    private List<PrimeContractRouteStatus> getValidOverlapStatus(PrimeContractRouteStatus status){

        switch (status){
            case PENDING_FINANCE_MANAGER:
            case PENDING_BD_OWNER:
            case REJECTED:
            case NOT_SUBMITTED:
                    return getNonApprovedStatuses();
            case ACTIVE:
            case APPROVED:
                return getApprovedStatuses();
            default:
                throw new CMSException("Invalid Status "+status+". Does not qualify for overlapping logic.");

        }
    }

    private List<PrimeContractRouteStatus> getApprovedStatuses(){
        return Arrays.asList(PrimeContractRouteStatus.ACTIVE,PrimeContractRouteStatus.APPROVED,PrimeContractRouteStatus.EXPIRED);
    }

    private List<PrimeContractRouteStatus> getNonApprovedStatuses() {
        return Arrays.asList(PrimeContractRouteStatus.PENDING_FINANCE_MANAGER,PrimeContractRouteStatus.PENDING_BD_OWNER,
                PrimeContractRouteStatus.REJECTED,PrimeContractRouteStatus.NOT_SUBMITTED);
    }

    /**
     * Returns route info for at most Constants.MAX_REQUEST_ROUTE_CODE codes. Node names are looked
     * up by node code in the city map loaded once per call. A route whose contract is not returned
     * by the contract service aborts the whole call with CMSException.
     */
    @Override
    public List<RouteInfoDto> getRouteInfoOfRouteIds(List<String> pcrCodes) {
        if(pcrCodes.size()>Constants.MAX_REQUEST_ROUTE_CODE)
            throw new CMSException(String.format("Requested route codes allowed %s exceeded max limit %s", pcrCodes.size(),
                    Constants.MAX_REQUEST_ROUTE_CODE));
        List<RouteInfoDto> routeInfoDtoList = new ArrayList<>();
        List<PrimeContractRoute> pcrList = primeContractRouteRepository.findByCodeIn(pcrCodes);
        Map<String, CityDTO> cityDtoMap = metaStoreService.getCityCodeMap();

        List<Long> contractIds = pcrList.stream().map(PrimeContractRoute::getContractId).collect(Collectors.toList());
        List<ClientContract> contracts = clientContractService.getContractsByContractIds(contractIds);
        Map<Long, ClientContract> clientContractMap = contracts.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

        pcrList.forEach(pcr-> {
            List<String> routeCityCodes = pcr.getPrimeContractRouteDetail()
                    .stream()
                    .map(PrimeContractRouteDetail::getContractNodeCode)
                    .collect(Collectors.toList());
            if (clientContractMap.containsKey(pcr.getContractId())) {
                ClientContract cc = clientContractMap.get(pcr.getContractId());
                RouteInfoDto routeInfoDto = RouteInfoDto.builder()
                        .contractRouteCode(pcr.getCode())
                        .freightCharges(pcr.getFreightCharges())
                        .nodeCodes(routeCityCodes)
                        .nodeNames(routeCityCodes.stream()
                                .map(s -> cityDtoMap.get(s).getName())
                                .collect(Collectors.toList()))
                        .routeEffectiveDate(pcr.getRouteEffectiveDate().getMillis())
                        .routeExpiryDate(pcr.getRouteExpiryDate().getMillis())
                        .tripType(CommonUtils.convertToPrimeBillingTripType(pcr.getFreightType(),pcr.getTripType()))
                        .clientCode(cc.getClientCode())
                        .vehicleType(pcr.getVehicleType())
                        .tatInHours(pcr.getTat())
                        .build();
                routeInfoDtoList.add(routeInfoDto);
            }else {
                throw new CMSException(String.format("Contract is either Expired or does not exist. Contract ID: %s", pcr.getContractId()));
            }
        });

        return routeInfoDtoList;
    }


    /**
     * Pairs each route with a flat copy of its contract's fields. Nullable contract fields become
     * null rather than being dereferenced. Empty input returns an empty list without a contract
     * lookup.
     */
    @Override
    public List<ContractRouteDTO> getRouteAndContract(List<String> primeContractRouteCodes) {
        List<PrimeContractRoute> routes = primeContractRouteRepository.findByCodeIn(primeContractRouteCodes);
        if (routes.isEmpty()) return new ArrayList<>(0);
        Map<Long, ClientContract> contractsMap = clientContractService.getClientContractsById(
                routes.stream().map(r -> r.getContractId()).collect(Collectors.toList())
        );
        List<ContractRouteDTO> contractRouteDTOS = new ArrayList<>();
        for (PrimeContractRoute route : routes) {
            ContractRouteDTO contractRouteDTO = new ContractRouteDTO();
            ClientContract clientContract = contractsMap.get(route.getContractId());
            ContractDTO contractDTO = ContractDTO.builder()
                    .clientCode(clientContract.getClientCode())
                    .code(clientContract.getCode())
                    .type(clientContract.getType() != null ? clientContract.getType().toString() : null)
                    .serviceType(clientContract.getServiceType() != null ? clientContract.getServiceType().name() : null)
                    .clientCategory(clientContract.getClientCategory() != null ? clientContract.getClientCategory().name() : null)
                    .billingCycle(clientContract.getBillingCycle() != null ? clientContract.getBillingCycle().name() : null)
                    .creditPeriod(clientContract.getCreditPeriod())
                    .commodityType(clientContract.getCommodityType())
                    .temperatureRange(clientContract.getTemperatureRange())
                    .signedTimestamp(clientContract.getSignedTimestamp() != null ? clientContract.getSignedTimestamp().getMillis() : null)
                    .activationTimestamp(clientContract.getActivationTimestamp() != null ? clientContract.getActivationTimestamp().getMillis() : null)
                    .expiryTimestamp(clientContract.getExpiryTimestamp() != null ? clientContract.getExpiryTimestamp().getMillis() : null)
                    .status(clientContract.getStatus().name())
                    .currentSequence(clientContract.getCurrentSequence())
                    .updatedTimestamp(clientContract.getUpdatedTimestamp() != null ? clientContract.getUpdatedTimestamp().getMillis() : null)
                    .createdTimestamp(clientContract.getCreatedTimestamp() != null ? clientContract.getCreatedTimestamp().getMillis() : null)
                    .score(clientContract.getScore())
                    .build();

            List<RouteDTO.RouteDetailDTO> routeDetailDTOs = new ArrayList<>();
            for (PrimeContractRouteDetail primeContractRouteDetail : route.getPrimeContractRouteDetail()) {
                RouteDTO.RouteDetailDTO routeDetailDTO = RouteDTO.RouteDetailDTO.builder()
                        .contractNodeCode(primeContractRouteDetail.getContractNodeCode())
                        .contractNodeName(primeContractRouteDetail.getContractNodeName())
                        .contractRouteSequence(primeContractRouteDetail.getContractRouteSequence())
                        .build();
                routeDetailDTOs.add(routeDetailDTO);
            }

            RouteDTO routeDTO = RouteDTO.builder()
                    .code(route.getCode())
                    .chargeBasis(route.getChargeBasis())
                    .standardUomQuantity(route.getStandardUomQuantity())
                    .freightCharges(route.getFreightCharges())
                    .greenTax(route.getGreenTax())
                    .entryTypeInDelhi(route.getEntryTypeInDelhi() != null ? route.getEntryTypeInDelhi().name() : null)
                    .vehicleType(route.getVehicleType())
                    .tat(route.getTat())
                    .routeDetails(routeDetailDTOs)
                    .build();

            contractRouteDTO.setContractDTO(contractDTO);
            contractRouteDTO.setRouteDTO(routeDTO);
            contractRouteDTOS.add(contractRouteDTO);
        }
        return contractRouteDTOS;
    }

    /**
     * Check made before the async export: throws CMSException when the contract is unknown or has
     * no active ACTIVE or EXPIRED routes of the trip type.
     */
    @Override
    public void readContractRouteForDownloadValidation(String contractCode, TripType tripType) {
        ClientContract clientContract = clientContractService.getClientContract(contractCode);
        if (clientContract == null)
            throw new CMSException("No Contract exists with code " + contractCode);
        List<PrimeContractRoute> primeContractRoutes = primeContractRouteRepository.readByContractIdAndTripTypeAndStatusInAndIsActiveIsTrue(
                clientContract.getId(), tripType, Lists.newArrayList(ACTIVE, EXPIRED));
        if (CollectionUtils.isEmpty(primeContractRoutes))
            throw new CMSException(String.format("No Active/Expired %s exists for contract %s", tripType.getStr(), contractCode));
    }

    @Override
    @Async
    public void readContractRoutesForDownload(String contractCode, TripType tripType, String recipient) {
        UserContext.current().setEmail(recipient);
        ClientContract clientContract = clientContractService.getClientContract(contractCode);
        List<PrimeContractRoute> primeContractRoutes = primeContractRouteRepository.readByContractIdAndTripTypeAndStatusInAndIsActiveIsTrue(
                clientContract.getId(), tripType, Lists.newArrayList(ACTIVE, EXPIRED));
        if(CollectionUtils.isEmpty(primeContractRoutes)) {
            log.info("No {} routes found to be downloaded for contract {}", tripType, contractCode);
            return;
        }
        switch (tripType){
            case ONE_WAY_TRIP:
                triggerRouteDownload(primeContractRoutes);
                break;
            case ROUND_TRIP:
                // Round trip routes are not downloaded
        }
    }

    /**
     * Copies the original contract's eligible routes into the cloned contract in
     * PENDING_CONTRACT_APPROVAL status. Each copy gets a new code, copied nodes, copies of its
     * active attributes and ledger history, and one more ledger entry from the original status to
     * PENDING_CONTRACT_APPROVAL. A ClonedRouteStatus row keeps the original status for activation.
     * Round-trip links are repaired after saving, since the copies' ids exist only then.
     */
    @Override
    public void cloneRoutes(ClientContract originalContract, ClientContract clonedContract) {
        List<PrimeContractRoute> existingRoutes = getEligibleRoutesForCloning(originalContract, clonedContract.getActivationTimestamp(), clonedContract.getExpiryTimestamp());
        List<String> existingRouteCodes = existingRoutes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
        MultiValueMap<String, PrimeContractRouteAttribute> attributeMap = getAttributes(existingRouteCodes);
        Map<String, List<EntityActionLedgerDTO>> ledgerMap = entityApprovalService.getEntityLedgers(existingRouteCodes, EntityType.ROUTE.name());

        List<PrimeContractRoute> clonedRoutes = new ArrayList<>();
        List<PrimeContractRouteAttribute> clonedRouteAttributes = new ArrayList<>();
        List<ClonedRouteStatus> clonedRouteStatuses = new ArrayList<>();
        List<EntityActionLedger> clonedLedgers = new ArrayList<>();
        Map<String, String> existingToClonedRoute = new HashMap<>();

        for(PrimeContractRoute route: existingRoutes) {
            // Codes come from the cloned contract's own sequence, so clones follow that contract's
            // code scheme.
            String clonedRouteCode = constructNewCode(clonedContract, route.getFreightType(), route.getTripType());
            existingToClonedRoute.put(route.getCode(), clonedRouteCode);
            clonedRoutes.add(cloneRoute(route, clonedRouteCode, clonedContract));
            clonedRouteStatuses.add(buildOriginalStatus(clonedRouteCode, route));
            if (attributeMap.containsKey(route.getCode())) {
                clonedRouteAttributes.addAll(cloneAttributes(clonedRouteCode, attributeMap.get(route.getCode())));
            }
            if (ledgerMap.containsKey(route.getCode())) {
                clonedLedgers.addAll(cloneLedgers(clonedRouteCode, ledgerMap.get(route.getCode())));
            }
            clonedLedgers.add(createLedger(clonedRouteCode, route.getStatus(), PENDING_CONTRACT_APPROVAL, "Route Cloned leading to Pending Contract Activation"));
        }
        // saveAll returns the saved entities carrying their new ids, which updateClonedRoundRoutes
        // needs.
        clonedRoutes = (List<PrimeContractRoute>) primeContractRouteRepository.saveAll(clonedRoutes);
        updateClonedRoundRoutes(existingRoutes, clonedRoutes, existingToClonedRoute);
        primeContractRouteAttributeRepository.saveAll(clonedRouteAttributes);
        entityActionLedgerRepositoryTemp.saveAll(clonedLedgers);
        clonedRouteStatusRepository.saveAll(clonedRouteStatuses);
    }

    private MultiValueMap<String, PrimeContractRouteAttribute> getAttributes(List<String> routeCodes) {
        List<PrimeContractRouteAttribute> attributes = primeContractRouteAttributeRepository.findByPrimeContractRouteCodeInAndIsActiveIsTrue(routeCodes);
        MultiValueMap<String, PrimeContractRouteAttribute> attributeMap = new LinkedMultiValueMap<>();
        attributes.forEach(attribute -> attributeMap.add(attribute.getPrimeContractRouteCode(), attribute));
        return attributeMap;
    }

    private EntityActionLedger createLedger(String routeCode, PrimeContractRouteStatus fromStatus, PrimeContractRouteStatus toStatus, String remarks) {
        EntityActionLedger ledger = new EntityActionLedger();
        ledger.setEntityCode(routeCode);
        ledger.setEntityType(EntityType.ROUTE.name());
        ledger.setFromStateCode(fromStatus.name());
        ledger.setFromStateName(fromStatus.name());
        ledger.setToStateCode(toStatus.name());
        ledger.setToStateName(toStatus.name());
        ledger.setCreatedBy(UserContext.current().getEmail());
        ledger.setCreatedTimestamp(DateTime.now());
        ledger.setRemarks(remarks);
        return ledger;
    }

    /**
     * Eligible routes are active rows, not DISCARDED or REJECTED, whose window overlaps the new
     * contract's: expiry after its start and effective date before its end. Example: new contract
     * on days 100 to 200; a route on days 50 to 120 is kept, while one ending exactly on day 100
     * is not.
     */
    private List<PrimeContractRoute> getEligibleRoutesForCloning(ClientContract originalContract, DateTime effectiveDate, DateTime expiryDate) {
        List<PrimeContractRoute> existingRoutes = primeContractRouteRepository.findByContractIdAndStatusNotInAndIsActive(
                originalContract.getId(),
                Lists.newArrayList(DISCARDED, REJECTED),
                true);
        return existingRoutes.stream().filter(route -> route.getRouteExpiryDate().isAfter(effectiveDate) &&
                route.getRouteEffectiveDate().isBefore(expiryDate)).collect(Collectors.toList());
    }

    /**
     * Points each cloned forward leg at the clone of its original return leg and saves the changed
     * clones. It relies on the original return leg being in existingRoutes and on its clone having
     * an id from the earlier saveAll.
     */
    private void updateClonedRoundRoutes(List<PrimeContractRoute> existingRoutes,
                                         List<PrimeContractRoute> clonedRoutes,
                                         Map<String, String> existingToClonedRoute) {
        Map<Long, PrimeContractRoute> existingRouteMap = existingRoutes.stream().collect(Collectors.toMap(BaseEntity::getId, Function.identity()));
        Map<String, PrimeContractRoute> clonedRouteMap = clonedRoutes.stream().collect(Collectors.toMap(PrimeContractRoute::getCode, Function.identity()));
        List<PrimeContractRoute> updatedRoutes = new ArrayList<>();

        existingRoutes.stream()
                .filter(exRoute -> exRoute.getRoundTripRefId() != null)
                .forEach(exRoute -> {
                    PrimeContractRoute clonedRoute = clonedRouteMap.get(existingToClonedRoute.get(exRoute.getCode()));
                    PrimeContractRoute exReturnRoute = existingRouteMap.get(exRoute.getRoundTripRefId());
                    PrimeContractRoute clonedReturnRoute = clonedRouteMap.get(existingToClonedRoute.get(exReturnRoute.getCode()));
                    clonedRoute.setRoundTripRefId(clonedReturnRoute.getId());
                    updatedRoutes.add(clonedRoute);
        });
        if (!CollectionUtils.isEmpty(updatedRoutes))
            primeContractRouteRepository.saveAll(updatedRoutes);
    }

    /**
     * Switches routes from an expired contract to its clone. Old routes that are not REJECTED,
     * DISCARDED or EXPIRED become EXPIRED if APPROVED or ACTIVE, and DISCARDED otherwise. Clones
     * still in PENDING_CONTRACT_APPROVAL take back the status stored at cloning time. All
     * transitions are recorded in one batch, and both route lists are saved.
     */
    @Override
    public void updateRouteStatusOnClonedContractActivation(ClientContract expiredContract, ClientContract clonedContract) {
        List<PrimeContractRoute> expiredContractRoutes = primeContractRouteRepository.findByContractIdAndIsActive(expiredContract.getId(), true);
        List<EntityAction> entityActions = new ArrayList<>();

        Set<PrimeContractRouteStatus> statusWithNoAction = Sets.newHashSet(REJECTED, DISCARDED, EXPIRED);
        Set<PrimeContractRouteStatus> statusToBeExpired = Sets.newHashSet(APPROVED, ACTIVE);

        expiredContractRoutes.stream()
                .filter(route-> !statusWithNoAction.contains(route.getStatus()))
                .forEach(route-> {
                    PrimeContractRouteStatus toStatus = DISCARDED;
                    if (statusToBeExpired.contains(route.getStatus()))
                        toStatus = EXPIRED;
                    // The action is built before setStatus so its from-state is the route's
                    // previous status.
                    entityActions.add(buildEntityAction(route, toStatus));
                    route.setStatus(toStatus);
                    log.info("Changing status of route {} to {} ", route.getCode(), toStatus);
                });

        List<PrimeContractRoute> clonedRoutes = primeContractRouteRepository.findByContractIdAndIsActive(clonedContract.getId(), true);
        List<String> clonedRouteCodes = clonedRoutes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
        log.info("Activating Cloned Routes {} for contract {}", clonedRouteCodes, clonedContract.getCode());

        List<ClonedRouteStatus> clonedRouteStatuses = clonedRouteStatusRepository.findByClonedRouteCodeInAndIsActiveIsTrue(clonedRouteCodes);
        Map<String, PrimeContractRouteStatus> routeToStatus = clonedRouteStatuses.stream().collect(Collectors.toMap(ClonedRouteStatus::getClonedRouteCode, ClonedRouteStatus::getStatus));

        // Clones without a stored status, or already moved out of PENDING_CONTRACT_APPROVAL, are
        // left as they are.
        clonedRoutes.stream()
                .filter(route -> PENDING_CONTRACT_APPROVAL.equals(route.getStatus()) && routeToStatus.containsKey(route.getCode()))
                .forEach(route -> {
                    PrimeContractRouteStatus toStatus = routeToStatus.get(route.getCode());
                    entityActions.add(buildEntityAction(route, toStatus));
                    route.setStatus(toStatus);
                    // An APPROVED clone whose effective date has passed gets a second action and
                    // goes straight to ACTIVE.
                    if (toStatus.equals(APPROVED) && route.getRouteEffectiveDate().isBeforeNow()) {
                        entityActions.add(buildEntityAction(route, ACTIVE));
                        route.setStatus(ACTIVE);
                    }
                });
        entityApprovalService.recordTransitions(entityActions);
        primeContractRouteRepository.saveAll(expiredContractRoutes);
        primeContractRouteRepository.saveAll(clonedRoutes);
    }

  /**
   * For the route's contract, returns whether loading and unloading are chargeable, each with the
   * contract's sample documents whose source is LOADING_POINT or UNLOADING_POINT.
   */
  @Override
  public PilotAppInfoResponseDTO getPilotAppInfo(String routeCode) {
    PrimeContractRoute route = primeContractRouteRepository.findByCodeAndIsActive(routeCode, true);
    if (route == null) {
      throw new CMSException("No route found with code " + routeCode);
    }
    ClientContract clientContract = clientContractService.getClientContractById(route.getContractId());
    ContractSampleDocument contractSampleDocument = contractSampleDocumentService.get(clientContract);
    boolean loadingChargeable = clientContractService.isLoadingChargeable(clientContract);
    boolean unloadingChargeable = clientContractService.isUnloadingChargeable(clientContract);
    PilotAppInfoResponseDTO responseDTO = new PilotAppInfoResponseDTO();
    responseDTO.setLoadingInfo(buildPilotAppInfo(loadingChargeable, "LOADING_POINT",
        contractSampleDocument.getDocuments()));
    responseDTO.setUnloadingInfo(buildPilotAppInfo(unloadingChargeable, "UNLOADING_POINT",
        contractSampleDocument.getDocuments()));

    return responseDTO;
  }

  private PilotAppInfoResponseDTO.PilotAppInfoDTO buildPilotAppInfo(boolean
                                                                        loadingUnloadingChargeable,
                                                                    String source,
                                                                    List<ContractDocumentDTO> documents) {
    PilotAppInfoResponseDTO.PilotAppInfoDTO pilotAppInfoDTO = new PilotAppInfoResponseDTO.PilotAppInfoDTO();
    pilotAppInfoDTO.setLoadingUnloadingChargeable(loadingUnloadingChargeable);
    if (CollectionUtils.isEmpty(documents)) {
      pilotAppInfoDTO.setContractDocumentDTO(new ArrayList<>(0));
    } else {
      // A missing document list gives an empty list rather than null.
      pilotAppInfoDTO.setContractDocumentDTO(documents.stream().filter(doc ->
          doc.getDocumentSource().equals(source)).collect(Collectors.toList()));
    }
    return pilotAppInfoDTO;
  }

  /**
   * Suggests a route with the same hash in ACTIVE or EXPIRED status for the trip start time,
   * passing the statuses as names. Returns null when the repository finds none.
   */
  @Override
  public String suggestContractRouteForTagging(String contractRouteCode, Long tripStartTimestamp) {
    if (StringUtils.isEmpty(contractRouteCode))
      throw new CMSException("Empty contract route code sent in request");
    if (tripStartTimestamp == null)
      throw new CMSException("Invalid trip start time sent in request");
    PrimeContractRoute primeContractRoute = primeContractRouteRepository.findByCodeAndIsActive(contractRouteCode,
        true);
    if (primeContractRoute == null)
      throw new CMSException("No contract route found for code[" + contractRouteCode + "]");
    String contractRouteHash = primeContractRoute.getContractRouteHash();
    PrimeContractRoute suggestedPrimeContractRoute = primeContractRouteRepository.suggestContractRouteForTagging
        (contractRouteHash, tripStartTimestamp, Arrays.asList(PrimeContractRouteStatus.ACTIVE.name(),
            PrimeContractRouteStatus.EXPIRED.name()));
    return suggestedPrimeContractRoute != null ? suggestedPrimeContractRoute.getCode() : null;
  }

  /**
   * Moves ACTIVE routes whose expiry exactly equals the old contract expiry to the new one. The
   * contract must be ACTIVE, and the request runs its own validation against the contract's
   * expiry. Example: with the old expiry on day 365 and the new on day 730, a route ending on day
   * 365 is extended and one ending on day 300 is not. Throws when no route qualifies, and returns
   * the extended codes.
   */
  @Override
  @Transactional
  public List<String> extendRoutes(String contractCode, RouteExtensionParamDTO routeExtensionParamDTO) {

    ClientContract clientContract = clientContractService.getClientContractByCode(contractCode);
    if (!clientContract.getStatus().equals(ContractStatus.ACTIVE)) {
      throw new CMSException("Contract " + contractCode + " is not Active");
    }
    routeExtensionParamDTO.validate(clientContract.getExpiryTimestamp().getMillis());

    DateTime oldExpiry = new DateTime(routeExtensionParamDTO.getOldContractExpiryTimestamp());
    DateTime newExpiry = new DateTime(routeExtensionParamDTO.getNewContractExpiryTimestamp());

    List<PrimeContractRoute> routes = primeContractRouteRepository
        .findByContractIdAndStatusAndRouteExpiryDateAndIsActiveIsTrue(
            clientContract.getId(), PrimeContractRouteStatus.ACTIVE, oldExpiry);
    if (CollectionUtils.isEmpty(routes)) {
      throw new CMSException("No routes to extend");
    }
    routes.forEach(route -> route.setRouteExpiryDate(newExpiry));
    primeContractRouteRepository.saveAll(routes);
    return routes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
  }

  private EntityAction buildEntityAction(PrimeContractRoute route, PrimeContractRouteStatus toStatus) {

    return EntityAction.builder()
        .fromStateCode(route.getStatus().name())
        .toStateCode(toStatus.name())
        .entityCode(route.getCode())
        .entityType(EntityType.ROUTE)
        .build();
  }

  /**
   * Copies ledger entries onto a new route code, keeping their users, timestamps and remarks.
   */
  private List<EntityActionLedger> cloneLedgers(String routeCode, List<EntityActionLedgerDTO> ledgerDTOs) {
    List<EntityActionLedger> ledgers = new ArrayList<>();
    ledgerDTOs.forEach(ledgerDTO -> {
      EntityActionLedger ledger = new EntityActionLedger();
      ledger.setEntityCode(routeCode);
      ledger.setEntityType(ledgerDTO.getEntityType());
      ledger.setFromStateCode(ledgerDTO.getFromStateCode());
      ledger.setFromStateName(ledgerDTO.getFromStateName());
      ledger.setToStateCode(ledgerDTO.getToStateCode());
      ledger.setToStateName(ledgerDTO.getToStateName());
      ledger.setCreatedBy(ledgerDTO.getCreatedBy());
      ledger.setCreatedTimestamp(new DateTime(ledgerDTO.getCreatedTimestamp()));
      ledger.setRemarks(ledgerDTO.getRemarks());
      ledgers.add(ledger);
    });
    return ledgers;
  }

  /**
   * Deep-copies each attribute through Java serialisation, clears its id, moves it to the new code
   * and sets the current user as creator. Other values, isActive included, are kept.
   */
  private List<PrimeContractRouteAttribute> cloneAttributes(String routeCode,
                                                            List<PrimeContractRouteAttribute> attributes) {
    List<PrimeContractRouteAttribute> clonedAttributes = new ArrayList<>();
    attributes.forEach(attribute -> {
      PrimeContractRouteAttribute clonedAttribute = (PrimeContractRouteAttribute) SerializationUtils.clone(attribute);
      clonedAttribute.setId(null);
      clonedAttribute.setPrimeContractRouteCode(routeCode);
      clonedAttribute.setCreatedBy(UserContext.current().getUserId());
      clonedAttributes.add(clonedAttribute);
    });
    return clonedAttributes;
  }

  /**
   * Stores the original status under the clone's code; updateRouteStatusOnClonedContractActivation
   * reads it back.
   */
  private ClonedRouteStatus buildOriginalStatus(String clonedRouteCode, PrimeContractRoute route) {
    ClonedRouteStatus originalStatus = new ClonedRouteStatus();
    originalStatus.setClonedRouteCode(clonedRouteCode);
    originalStatus.setOriginalRouteCode(route.getCode());
    originalStatus.setStatus(route.getStatus());
    return originalStatus;
  }

  /**
   * Deep-copies a route through serialisation, then gives it a new code, contract, creator and
   * status. Its node list is rebuilt from copies that point back to the clone, and its dates are
   * clipped to the cloned contract. Example: a route on days 50 to 120 cloned into a contract
   * starting on day 100 covers days 100 to 120. Inactive detail rows are copied too.
   */
  private PrimeContractRoute cloneRoute(PrimeContractRoute route, String routeCode,
                                        ClientContract clonedContract) {
    PrimeContractRoute clonedRoute = (PrimeContractRoute) SerializationUtils.clone(route);
    clonedRoute.setId(null);
    clonedRoute.setCode(routeCode);
    clonedRoute.setContractId(clonedContract.getId());
    clonedRoute.setCreatedBy(UserContext.current().getUserId());
    clonedRoute.setStatus(PrimeContractRouteStatus.PENDING_CONTRACT_APPROVAL);
    // The serialised copy's detail list is replaced, so the new details point to the clone and not
    // to the copied route object.
    clonedRoute.setPrimeContractRouteDetail(new ArrayList<>());
    route.getPrimeContractRouteDetail().forEach(detail -> clonedRoute.getPrimeContractRouteDetail()
        .add(clonePrimeContractRouteDetail(detail, clonedRoute)));
    if (clonedRoute.getRouteEffectiveDate().isBefore(clonedContract.getActivationTimestamp()))
      clonedRoute.setRouteEffectiveDate(clonedContract.getActivationTimestamp());
    if (clonedRoute.getRouteExpiryDate().isAfter(clonedContract.getExpiryTimestamp()))
      clonedRoute.setRouteExpiryDate(clonedContract.getExpiryTimestamp());
    return clonedRoute;
  }

  private PrimeContractRouteDetail clonePrimeContractRouteDetail(PrimeContractRouteDetail detail,
                                                                 PrimeContractRoute clonedRoute) {
    PrimeContractRouteDetail clonedDetail = (PrimeContractRouteDetail) SerializationUtils.clone(detail);
    clonedDetail.setId(null);
    clonedDetail.setPrimeContractRoute(clonedRoute);
    clonedDetail.setCreatedBy(UserContext.current().getUserId());
    return clonedDetail;
  }

  /**
   * Creates a CREATED export job addressed to the current user's email and hands the converted
   * rows to the export service.
   */
  private void triggerRouteDownload(List<PrimeContractRoute> routes) {
    ExportJob job = new ExportJob();
    job.setStatus(ExportStatus.CREATED);
    job.setCreatedBy(UserContext.current().getEmail());
    job.setRecipients(UserContext.current().getEmail());
    job.setCreatedTimestamp(System.currentTimeMillis());
    List<ContractOneWayRouteExportDTO> dtos = convert(routes);
    contractOneWayRouteExportService.executeExport(dtos, job);
  }

  /**
   * Reads the active attributes of all routes in one query and converts each route with its own
   * attributes, or with null when it has none.
   */
  private List<ContractOneWayRouteExportDTO> convert(List<PrimeContractRoute> routes) {
    List<String> routeCodes = routes.stream().map(PrimeContractRoute::getCode).collect(Collectors.toList());
    MultiValueMap<String, PrimeContractRouteAttribute> attributeMultiMap = readAttributes(routeCodes);
    return routes.stream().map(route -> convert(route, attributeMultiMap.get(route.getCode())))
        .collect(Collectors.toList());
  }

  private MultiValueMap<String, PrimeContractRouteAttribute> readAttributes(List<String> routeCodes) {
    List<PrimeContractRouteAttribute> allAttributes = primeContractRouteAttributeRepository
        .readByPrimeContractRouteCodeInAndIsActiveIsTrue(routeCodes);
    MultiValueMap<String, PrimeContractRouteAttribute> attributeMultiMap = new LinkedMultiValueMap<>();
    allAttributes.forEach(att -> attributeMultiMap.add(att.getPrimeContractRouteCode(), att));
    return attributeMultiMap;
  }

  /**
   * Flattens a route and its attributes into one export row.
   */
  private ContractOneWayRouteExportDTO convert(PrimeContractRoute route,
                                               List<PrimeContractRouteAttribute> attributes) {
    ContractOneWayRouteExportDTO dto = new ContractOneWayRouteExportDTO();
    dto.setTripType(route.getTripType());
    dto.setFreightType(route.getFreightType());
    dto.setTat(route.getTat());
    dto.setVehicleType(route.getVehicleType());
    dto.setChargeBasis(route.getChargeBasis());
    dto.setStandardUomQuantity(route.getStandardUomQuantity());
    dto.setFreightAmountPerChargeBasis(route.getFreightCharges());
    dto.setGreenTaxApplicability(route.getGreenTax());
    dto.setEntryTypeInDelhi(route.getEntryTypeInDelhi());

    dto.setRouteEffectiveDate(route.getRouteEffectiveDate().getMillis());
    dto.setRouteExpiryDate(route.getRouteExpiryDate().getMillis());
    setRouteDetail(dto, route);
    setAttributeData(dto, route, attributes);

    dto.setRouteKm(route.getRouteDistance());

    return dto;
  }

  /**
   * Sorts nodes in place. The first node is the origin, the last the destination, and those
   * between are touch points. Example: A, B, C, D give origin A, destination D and touch points B,
   * C; a single node gives only an origin.
   */
  private void setRouteDetail(ContractOneWayRouteExportDTO dto, PrimeContractRoute route) {
    List<PrimeContractRouteDetail> routeDetails = route.getPrimeContractRouteDetail();
    routeDetails.sort(Comparator.comparing(PrimeContractRouteDetail::getContractRouteSequence));
    dto.setTouchPoints(new ArrayList<>(0));
    for (int i = 0; i < routeDetails.size(); i++) {
      if (i == 0) {
        dto.setOrigin(routeDetails.get(i).getContractNodeName());
      } else if (i == routeDetails.size() - 1) {
        dto.setDestination(routeDetails.get(i).getContractNodeName());
      } else {
        dto.getTouchPoints().add(routeDetails.get(i).getContractNodeName());
      }
    }
  }

  /**
   * Maps known attribute names onto export fields and ignores unknown names. Mileage is found by
   * pairing: the VEHICLE_TYPE_FOR_MILEAGE entry equal to the route's vehicle type gives a
   * sequence, and the MILEAGE_PER_VEHICLE_TYPE entry with that sequence gives the mileage. Enum
   * values are parsed with valueOf, which throws on a name the enum lacks.
   */
  private void setAttributeData(ContractOneWayRouteExportDTO dto, PrimeContractRoute route,
                                List<PrimeContractRouteAttribute> attributes) {
    dto.setDieselCities(new ArrayList<>(0));
    if (!CollectionUtils.isEmpty(attributes)) {
      Integer vehicleTypeMileageSequence = null;
      Map<Integer, String> sequenceToMileageMap = new HashMap<>();
      for (PrimeContractRouteAttribute attribute : attributes) {
        switch (attribute.getName()) {
          case "FUEL_SURCHARGE_APPLICABILITY":
            dto.setFscApplicability(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "CLAUSE_TYPE":
            dto.setFscClauseType(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "FUEL_COMPONENT_IN_PERCENTAGE":
            dto.setFuelComponent(new BigDecimal(attribute.getValue()));
            break;
          case "BILLING_DIESEL_RATE":
            dto.setBillingDieselRateDerivation(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "DIESEL_BILLING_PERIOD":
            dto.setBillingPeriodType(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "DAY_OF_DIESEL_BILLING_PERIOD":
            dto.setDaysOfPeriod(attribute.getValue());
            break;
          case "TOLERANCE_BAND":
            dto.setToleranceApplicability(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "TOLERANCE_TYPE":
            dto.setToleranceType(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "TOLERANCE_AMOUNT":
            dto.setToleranceAmount(new BigDecimal(attribute.getValue()));
            break;
          case "CITIES_FOR_DIESEL_RATE":
            dto.setDieselCities(Lists.newArrayList(attribute.getValue().split(",")));
            break;
          case "DIESEL_RATE_DERIVATION":
            dto.setDieselRateDerivation(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "CUSTOM_CLAUSE":
            dto.setCustomClause(attribute.getValue());
            break;
          case "DIESEL_PRICE":
            dto.setManualDieselPrice(new BigDecimal(attribute.getValue()));
            break;
          case "DIESEL_RATE_AS_ON_DATE":
            dto.setBaseDieselRateDate(Long.parseLong(attribute.getValue()));
            break;
          case "DIESEL_RATE_SOURCE":
            dto.setDieselRateSource(RouteAttributeValue.valueOf(attribute.getValue()));
            break;
          case "EXCLUDE_TOLERANCE_RANGE":
            dto.setExcludeToleranceRange(Boolean.valueOf(attribute.getValue()));
            break;
          case "VEHICLE_TYPE_FOR_MILEAGE":
            if (attribute.getValue().equals(route.getVehicleType())) {
              vehicleTypeMileageSequence = attribute.getSequence();
            }
            break;
          case "MILEAGE_PER_VEHICLE_TYPE":
            sequenceToMileageMap.put(attribute.getSequence(), attribute.getValue());
            break;
          case "GVW_APPLICABILITY":
            dto.setGvwChargeBasis(GVWChargeBasis.valueOf(attribute.getValue()));
            break;
          case "GVW_SURCHARGE_RATE":
            dto.setGvwSurchargeRate(new BigDecimal(attribute.getValue()));
            break;
          default:

        }
      }
      // Mileage is set only when a matching vehicle sequence was found; without a paired entry the
      // map returns null for it.
      if (MapUtils.isNotEmpty(sequenceToMileageMap) && vehicleTypeMileageSequence != null) {
        dto.setVehicleMileage(Double.valueOf(sequenceToMileageMap.get(vehicleTypeMileageSequence)));
      }
    }
  }

  /**
   * Update permission by route status. APPROVED or ACTIVE needs ROLE_ROUTE_CHECKER_2, and
   * NOT_SUBMITTED or REJECTED needs ROLE_ROUTE_MAKER. Any other status, or an empty role set, is
   * refused.
   */
  private boolean isUpdateAuthorized(PrimeContractRoute route) {
    Set<String> authorities = UserContext.current().getAccessRoleSet();
    if (!CollectionUtils.isEmpty(authorities)) {
      if ((PrimeContractRouteStatus.APPROVED.equals(route.getStatus()) || PrimeContractRouteStatus.ACTIVE.equals(route.getStatus())) && isChecker2(authorities)) {
        return true;
      }
      if ((PrimeContractRouteStatus.NOT_SUBMITTED.equals(route.getStatus()) || PrimeContractRouteStatus.REJECTED.equals(route.getStatus())) && isMaker(authorities)) {
        return true;
      }
    }
    return false;
  }

  private boolean isChecker2(Set<String> authorities) {
    return authorities.contains(Role.ROLE_ROUTE_CHECKER_2.name());
  }

  private boolean isMaker(Set<String> authorities) {
    return authorities.contains(Role.ROLE_ROUTE_MAKER.name());
  }
}
