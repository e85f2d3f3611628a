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

@Service
@EnableAsync
public class PrimeContractRouteServiceImpl implements PrimeContractRouteService {

	private static final Logger log = LoggerFactory.getLogger(PrimeContractRouteServiceImpl.class);

	public static final int MAX_PAGE_SIZE = 500;
    public static final int DEFAULT_PAGE_SIZE = 200;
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

	@Transactional
	@Override
	public List<PrimeContractRouteRequestDTO> getAllContractRoutes(String contractCode) {
		ClientContract clientContract = clientContractService.getClientContract(contractCode);
		if (clientContract != null) {
			List<PrimeContractRouteRequestDTO> primeContractRouteRequestDTOList = new ArrayList<>();

			List<PrimeContractRoute> primeContractRouteList = primeContractRouteRepository
					.findByContractIdAndIsActive(clientContract.getId(), Boolean.TRUE);

			// Route ids are unique, so toMap cannot hit a duplicate key here. The map lets each
			// forward leg find its return leg without another query.
			Map<Long, PrimeContractRoute> primeContractRouteMap = primeContractRouteList.stream()
				.collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

			for (PrimeContractRoute primeContractRoute : primeContractRouteList) {
				PrimeContractRoute roundTripPrimeContractRoute = null;
				// A ROUND_TRIP row with a null roundTripRefId is the return leg of a pair. It is
				// skipped so that each round trip appears once, as a DTO built from its forward
				// leg plus the return leg found by roundTripRefId.
				if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name())) {
					if (primeContractRoute.getRoundTripRefId() == null) { continue; } else {
						// The lookup returns null if the referenced return leg is inactive,
						// because the map holds only active routes.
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

	@Transactional
	@Override
	public List<PrimeContractRoute> getRoutesToForceExpire(List<Long> clientContractId) {
		return this.primeContractRouteRepository.findByContractIdInAndStatusNotInAndForceExpireIsTrueAndIsActive(clientContractId,
			Arrays.asList(PrimeContractRouteStatus.EXPIRED, PrimeContractRouteStatus.DISCARDED), Boolean.TRUE);
	}

	@Transactional
	@Override
	public List<PrimeContractRoute> getUnexpiredRoutesOfContract(ClientContract clientContract) {
		return this.primeContractRouteRepository.findByContractIdAndStatusNotInAndIsActive(clientContract.getId(),
			Arrays.asList(PrimeContractRouteStatus.EXPIRED, PrimeContractRouteStatus.DISCARDED), Boolean.TRUE);
	}

	@Transactional
	@Override
	public Map<String, Long> updateForceExpiryOfRoutes(ClientContract clientContract, DateTime newExpiryTimestamp) {
		Map<String, Long> routeCodeToForceExpiry = new HashMap<>();
		List<PrimeContractRoute> routes = this.getUnexpiredRoutesOfContract(clientContract);
		if (!CollectionUtils.isEmpty(routes)) {
			routes.forEach(r -> {
				// A route expiring exactly at newExpiryTimestamp is not "after" it, so it falls
				// into the clearing branch. A null forceExpire counts as false in both branches.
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
					routeCodeToForceExpiry.put(r.getCode(), Long.MIN_VALUE);
				}
			});
		}
		return routeCodeToForceExpiry;
	}

	@Override
	public PaginatedResponse<PrimeContractRouteRequestDTO> getAllContractRoutesAndSearch(
			String contractCode, TripType tripType, String routeDetailHash, List<FreightType> freightTypeList, List<PrimeContractRouteStatus> statusList,
			String routeCode, String vehicleType, Integer pageNumber, Integer pageSize) {
		// Keyed by roundTripRefId, so a return leg's id finds its forward leg. If two active
		// routes point at the same return leg, toMap throws IllegalStateException.
		Map<Long, PrimeContractRoute> primeContractRoundTripParentRouteMap = new HashMap<>();

		ClientContract clientContract = clientContractService.getClientContract(contractCode);
		if (clientContract != null) {
			Long totalNoObjects = primeContractRouteDaoImpl.getTotalNumberOfElements(clientContract.getId(), tripType, routeDetailHash,
					freightTypeList, statusList, Boolean.TRUE, routeCode, vehicleType);
			List<PrimeContractRouteRequestDTO> primeContractRouteRequestDTOList = new ArrayList<>();
			List<PrimeContractRoute> primeContractRouteList = primeContractRouteDaoImpl.getPrimeContractRoutesByContract(clientContract.getId(),
					tripType, routeDetailHash, freightTypeList, statusList, Boolean.TRUE, routeCode, vehicleType, pageNumber, pageSize);

			// When tripType filters to anything other than ROUND_TRIP, the map stays empty. Any
			// ROUND_TRIP row in the page would then be skipped below.
			if (tripType == null || tripType.equals(TripType.ROUND_TRIP)) {
				List<PrimeContractRoute> primeContractRoundTripParentRouteList = primeContractRouteRepository.findByContractIdAndRoundTripRefIdIsNotNullAndIsActive(
						clientContract.getId(), Boolean.TRUE);
				primeContractRoundTripParentRouteMap = primeContractRoundTripParentRouteList.stream()
						.collect(Collectors.toMap(PrimeContractRoute::getRoundTripRefId, Function.identity()));
			}

			for (PrimeContractRoute primeContractRoute : primeContractRouteList) {
				PrimeContractRoute oneWayTripPrimeContractRoute = null;
				PrimeContractRoute roundTripPrimeContractRoute = null;
				if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name())) {
					// This is the reverse of getAllContractRoutes: here the return leg is kept and
					// paired with its forward leg. A forward leg is skipped because no route
					// references its id. A page can therefore hold fewer DTOs than pageSize.
					if (!primeContractRoundTripParentRouteMap.containsKey(primeContractRoute.getId())) { continue; } else {
						oneWayTripPrimeContractRoute = primeContractRoundTripParentRouteMap.get(primeContractRoute.getId());
						roundTripPrimeContractRoute = primeContractRoute;
					}
				} else { oneWayTripPrimeContractRoute = primeContractRoute; }

				primeContractRouteRequestDTOList.add(convertToPrimeContractRouteTripTypeDTO(oneWayTripPrimeContractRoute,
						roundTripPrimeContractRoute, clientContract.getCode(), null));
			}
			// pageNumber and pageSize must be non-null; intValue() is called on both.
			// totalNoObjects comes from the DAO count, not from the size of the filtered list.
			return new PaginatedResponse(primeContractRouteRequestDTOList, totalNoObjects.longValue(), pageNumber.intValue(),
					pageSize.intValue());
		} else {
			throw new CMSException("No contract exist with contract code : " + contractCode);
		}
	}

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

		// A forward leg of a round trip loads its return leg by id, without an isActive filter. A
		// return leg (null roundTripRefId) leaves roundTripPrimeContractRoute null. It then
		// replaces its own attributes with those of the active forward leg that references it.
		if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name()) && primeContractRoute.getRoundTripRefId() != null) {
			roundTripPrimeContractRoute = primeContractRouteRepository.findById(primeContractRoute.getRoundTripRefId()).orElse(null);
		} else if (primeContractRoute.getTripType().name().equals(TripType.ROUND_TRIP.name()) && primeContractRoute.getRoundTripRefId() == null) {
			// At most one active route is expected to reference a given return leg. Having none is
			// an error rather than an empty result.
			PrimeContractRoute forwardTrip = primeContractRouteRepository.findByRoundTripRefIdEqualsAndIsActiveIsTrue(primeContractRoute.getId());
			if(forwardTrip == null) {
			    throw new CMSException(String.format("No forward trip found for route: [%s]", primeContractRoute.getCode()));
            }
            // once if we get forward trip, fetch the attributes and set them in respective dto
            attributes = primeContractRouteAttributeRepository.findByPrimeContractRouteCodeEqualsAndIsActiveIsTrue(forwardTrip.getCode());
		}

		return convertToPrimeContractRouteTripTypeDTO(primeContractRoute, roundTripPrimeContractRoute, clientContract.getCode(), attributes);
	}

	@Transactional
	@Override
	public PrimeContractRouteRequestDTO createPrimeContractRoute(PrimeContractRouteRequestDTO pcrTripTypeDTO) {
		ClientContract clientContract = clientContractService.getClientContract(pcrTripTypeDTO.getContractCode());
		if (clientContract != null) {
			validatePrimeRouteTripTypeDto(pcrTripTypeDTO, clientContract, false);
		} else {
			throw new CMSException("No contract exist with contract code : " + pcrTripTypeDTO.getContractCode());
		}

		// Convert PrimeContractRouteRequestDTO to PrimeContractRoute
        PrimeContractRoute forwardRoute = new PrimeContractRoute();
		forwardRoute = convertToPrimeContractRoute(forwardRoute, pcrTripTypeDTO, pcrTripTypeDTO.getPrimeContractRouteDTOOneWay(),
				clientContract.getId(), clientContract.getClient().getCode(), cacheFactory.getVehicleTypesCodesMap(),
				clientContract.getServiceType(), PrimeContractRouteStatus.NOT_SUBMITTED);

		PrimeContractRoute returnRoute = null;
		if (pcrTripTypeDTO.getTripType().equals(TripType.ROUND_TRIP)) {
			returnRoute = convertToPrimeContractRoute(new PrimeContractRoute(), pcrTripTypeDTO,
                pcrTripTypeDTO.getPrimeContractRouteDTORoundTrip(), clientContract.getId(), clientContract.getClient().getCode(),
                cacheFactory.getVehicleTypesCodesMap(), clientContract.getServiceType(), PrimeContractRouteStatus.NOT_SUBMITTED);
		}

		// This must run before the overlap handling, remarks and document upload, because all of
		// them read forwardRoute's code, status or id.
		assignCodesAndCreateRoute(forwardRoute, returnRoute, clientContract);

		// On create, only the non-approved statuses are considered for overlaps. On update, the
		// statuses depend on the route's current status.
		overlappingRoutesHandling(forwardRoute, returnRoute, getNonApprovedStatuses());

		// Associate remarks and documents with newly made entities
		if (pcrTripTypeDTO.getRemarksIds() != null && pcrTripTypeDTO.getRemarksIds().size() > 0) {
			remarkService.associateWithEntity(pcrTripTypeDTO.getRemarksIds(), EntityType.ROUTE.toString(),
					forwardRoute.getCode(), forwardRoute.getStatus().toString());
		}

		// The upload is keyed by the forward route id only. The return leg gets no attachment URL,
		// and the route is saved again only when a URL comes back.
		String attachmentUrl = documentsUploadService.uploadEntityDocuments(pcrTripTypeDTO.getAttachmentFileNamePathMaps(),
				forwardRoute.getId(), EntityType.ROUTE.name());
		if (null != attachmentUrl) {
			forwardRoute.setAttachmentBaseUrl(attachmentUrl);
			primeContractRouteRepository.save(forwardRoute);
		}
		// handle the route attributes and save them
        List<PrimeContractRouteAttribute> attributes = convertToRouteAttributes(pcrTripTypeDTO, forwardRoute);
		// Attributes are built for both legs of a round trip, but getPrimeContractRoute reads a
		// return leg's attributes from its forward leg.
		if (TripType.ROUND_TRIP.equals(pcrTripTypeDTO.getTripType())) {
			attributes.addAll(convertToRouteAttributes(pcrTripTypeDTO, returnRoute));
		}
		if (attributes.size() > 0) {
		    primeContractRouteAttributeRepository.saveAll(attributes);
        }

		// Convert to PrimeContractRouteRequestDTO
		return convertToPrimeContractRouteTripTypeDTO(forwardRoute, returnRoute, clientContract.getCode(), attributes);
	}

	@Transactional
	@Override
	public PrimeContractRouteRequestDTO updatePrimeContractRoute(String primeContractRouteCode,
																 PrimeContractRouteRequestDTO pcrTripTypeDTO) {
		PrimeContractRoute forwardRoute = primeContractRouteRepository
				.findByCodeAndIsActive(primeContractRouteCode, Boolean.TRUE);
		if (forwardRoute == null) {
			throw new CMSException("No contract route exist with route code : " + primeContractRouteCode);
		}
		// The authorization check applies only when the request changes the status. A same-status
		// edit skips isUpdateAuthorized.
		if (!forwardRoute.getStatus().equals(pcrTripTypeDTO.getStatus())
				&& !isUpdateAuthorized(forwardRoute)) {
			log.info("Update is not authorized for contract route : {}", forwardRoute.getCode());
			throw new CMSException("Contract Route Update is not authorized");
		}

		ClientContract clientContract = clientContractService.getClientContract(pcrTripTypeDTO.getContractCode());
		// A null contract and a contract in any of these four statuses are rejected the same way,
		// before the DTO is validated.
		if (clientContract == null || CommonUtils.equalsAny(clientContract.getStatus(),
				ContractStatus.DISCARDED, ContractStatus.EXPIRED, ContractStatus.REJECTED, ContractStatus.DRAFTED)) {
			throw new CMSException("Contract is not in the correct state. Please get is approved.");
		}

		validatePrimeRouteTripTypeDto(pcrTripTypeDTO, clientContract, true);

		// get the return route of the route
        PrimeContractRoute returnRoute = null;
		// The return leg is loaded only when the request says ROUND_TRIP, using the stored forward
		// route's roundTripRefId. For a one-way request, returnRoute stays null, and doUpdate and
		// save skip it.
		if (pcrTripTypeDTO.getTripType().equals(TripType.ROUND_TRIP)) {
			returnRoute = primeContractRouteRepository.findByIdAndIsActive(forwardRoute.getRoundTripRefId(), Boolean.TRUE);
		}

		doUpdate(forwardRoute, returnRoute, pcrTripTypeDTO, clientContract);
		// The overlap statuses are computed after doUpdate. If the status is changed during the
		// update, the new status decides which overlapping routes are considered.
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
        // Old attributes are soft-deleted rather than removed. They are saved together with the
        // new ones in the saveAll below, so both the deactivation and the insert are written in
        // one call.
        attributes.forEach(attr -> attr.setIsActive(false));
        // set the fresh attributes to table
        List<PrimeContractRouteAttribute> newAttributes = convertToRouteAttributes(pcrTripTypeDTO, forwardRoute);
        attributes.addAll(newAttributes);
        // save into database
        save(forwardRoute);
        // save returns null without touching the repository when returnRoute is null, so a one-way
        // update needs no guard here.
        save(returnRoute);
        primeContractRouteAttributeRepository.saveAll(attributes);

		// Convert to PrimeContractRouteRequestDTO
		return convertToPrimeContractRouteTripTypeDTO(forwardRoute, returnRoute, clientContract.getCode(), newAttributes);
	}

	private void doUpdate(PrimeContractRoute forwardRoute, PrimeContractRoute returnRoute, PrimeContractRouteRequestDTO routeRequestDTO,
                          ClientContract clientContract) {
		// An ACTIVE route may change only its expiry date, on both legs. Every other field in the
		// request is ignored for it.
		if (PrimeContractRouteStatus.ACTIVE.equals(forwardRoute.getStatus())) {
			forwardRoute.setRouteExpiryDate(routeRequestDTO.getRouteExpiryDate());
			if (returnRoute != null) {
			    returnRoute.setRouteExpiryDate(routeRequestDTO.getRouteExpiryDate());
            }
		} else {
			// For a non-active route, every field is overwritten from the request. A null status
			// is passed here, unlike the NOT_SUBMITTED status passed on create.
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

	@Override
	@Transactional
	public PrimeContractRoute save(PrimeContractRoute primeContractRoute) {
		// Passing null returns null and skips the repository.
		if (primeContractRoute == null) {
		    return null;
        }
		return primeContractRouteRepository.save(primeContractRoute);
	}

	@Override
	public Boolean removeContractRoute(String primeContractRouteCode) {
		PrimeContractRoute primeContractRoute = primeContractRouteRepository.findByCodeAndIsActive(primeContractRouteCode, Boolean.TRUE);
		if (primeContractRoute == null) {
			throw new CMSException("No contract route exist with route code : " + primeContractRouteCode);
		}

		// This is a soft delete: the route and its details stay in the table with isActive false.
		// Lookups filtered on isActive no longer return them.
		primeContractRoute.setIsActive(Boolean.FALSE);

		List<PrimeContractRouteDetail> primeContractRouteDetailList = primeContractRoute.getPrimeContractRouteDetail();
		if (!CollectionUtils.isEmpty(primeContractRouteDetailList)) {
			// The details are not saved separately. They are flagged on the parent's collection
			// before the parent is saved.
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
		// Runs inside the caller's transaction. With rollbackFor = Exception.class, a checked
		// exception rolls back as well.
		doHandleOverlapped(applicableStatuses, forwardRoute, returnRoute);
	}
}
