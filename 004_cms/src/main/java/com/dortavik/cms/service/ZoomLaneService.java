/*
 * Declares the lane operations that callers program against, with no behaviour of its own. Methods
 * are keyed by lane codes, contract codes or ServiceType. They take and return ZoomLane entities
 * or ZoomLaneDTO views. Several status methods share one set of arguments: an approval flag, a
 * remarks string and a forceOverlap flag. Byte results come back either bare or wrapped in a
 * Spring ResponseEntity, and the file import reports through an ImportLog.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.ZoomLaneStatus;
import com.dortavik.cms.dtos.AutoTagLaneToFailedCnDTO;
import com.dortavik.cms.dtos.BulkExpireLaneDTO;
import com.dortavik.cms.dtos.FailedConsignmentLiteDTO;
import com.dortavik.cms.dtos.StandardLaneDto;
import com.dortavik.cms.dtos.ZoomLaneDTO;
import com.dortavik.cms.entity.mysql.ZoomLane;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.StateTransitionResponseCode;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.meta.dtos.RateDTO;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

public interface ZoomLaneService {

    public ZoomLane createRatesSnapshot(ZoomLane zoomLane, ServiceType serviceType);

    public ZoomLane upsert(ZoomLaneDTO zoomLaneDTO, boolean createNew);

    public void createBatchZoomLanes(List<ZoomLaneDTO> zoomLaneDTOs, ServiceType serviceType,
            int zoomLaneSequence, String contractCode,
            Long effectiveDate, String currentLaneReference, Map<String, List<String>> parentToChildMap);

    public ZoomLane createActiveApproved(ZoomLaneDTO zoomLaneDTO);

    public ZoomLane autoActivateOrExpire(ZoomLane zoomLane, String remarks, Boolean forceOverlap);

    /**
     * Every filter and both paging arguments are boxed or collection types, so any of them can be
     * passed as null; the result comes back wrapped in a PaginatedResponse of ZoomLaneDTO.
     */
    public PaginatedResponse<ZoomLaneDTO> readZoomLanes(ServiceType serviceType,
            List<String> codes,
            String clientContractCode, String standardLaneCode, Integer cft, Long activeFrom,
            Long activeTo,
            List<String> fromCities, List<String> destCities,
            List<ZoomLaneStatus> zoomLaneStatusList, Integer pageNumber, Integer pageSize);

    public Set<String> getOverlappingLanes(ZoomLaneDTO zoomLaneDTO, Boolean forApproval);

    public Boolean validateStandardRate(Integer cft, ServiceType serviceType,
            String originCode, String destinationCode, BigDecimal rate);

    /**
     * failFast is a primitive boolean, unlike the boxed Boolean flags on most other methods, so it
     * can never be null.
     */
    public ZoomLane getZoomLaneByCode(String code, boolean failFast);

    public ResponseEntity<byte[]> fetchSnapshotWithStandardRates(String code,
            Boolean hideNegotiated);

    /**
     * systemApproved and forceOverlap are boxed Booleans, so implementations can receive null for
     * either, as with the same flags on changeStatus and approveOrReject.
     */
    public StateTransitionResponseCode validateContractAndChangeStatus(String code,
            ZoomLaneStatus status, Boolean systemApproved, String remarks, Boolean forceOverlap);

    public StateTransitionResponseCode changeStatus(String code, ZoomLaneStatus status,
            Boolean systemApproved, String remarks, Boolean forceOverlap);

    /**
     * This overload takes an already loaded ZoomLane instead of a code.
     */
    public StateTransitionResponseCode changeStatus(ZoomLane zoomLane, ZoomLaneStatus status,
            Boolean systemApproved, String remarks, Boolean forceOverlap);

    public void approveOrReject(String code, Boolean isApproved, String remarks,
            Boolean forceOverlap);

    /**
     * Takes many lane codes and returns a map of strings, whereas the single-lane changeStatus
     * overloads each return one StateTransitionResponseCode.
     */
    public Map<String, String> changeStatuses(List<String> zoomLaneCodes, ZoomLaneStatus status,
            Boolean forceOverlap, String comments);

    public void manageOverlappingLanes(ZoomLane zoomLane, ZoomLaneStatus status,
            ServiceType serviceType, Boolean forceOverlap);

    public void globalActivateZoomLanesLite();

    @Deprecated
    public void autoActivateLite(List<String> zoomLaneCodes);

    public void autoExpireDiscardLiteV2(String contractCode);

    @Transactional
    public void globalAutoExpireDiscardLiteV2();

    /**
     * Deprecated; autoExpireDiscardLiteV2 takes a single contract code instead of lane codes plus
     * status and remarks strings.
     */
    @Deprecated
    public void autoExpireDiscardLite(List<String> zoomLaneCodes, String status, String customRemarks);

    public Map<String, StandardLaneDto> getStandardLanesForContract(String contractCode,
            List<ZoomLaneStatus> statuses);

    public List<ZoomLaneDTO> readZoomLanesByCode(Set<String> standardLaneCodes);

    public List<String> getAlternateLanes(String primaryLane, ServiceType serviceType,
            String clientCode);

    public RateDTO getApplicableStandardRate(String standardLaneCode, String origin,
            String destination, ServiceType serviceType);

    public ZoomLaneDTO readLaneByCode(String laneCode);

    public ZoomLaneDTO getLaneByCode(String laneCode);

    public ResponseEntity<byte[]> flushBytes(byte[] bytes, String key);

    public AutoTagLaneToFailedCnDTO readAutoTagLaneSugggestion(
            FailedConsignmentLiteDTO failedConsignment, AutoTagLaneToFailedCnDTO input);

    /**
     * Returns bare bytes, unlike fetchSnapshotWithStandardRates and flushBytes, which wrap their
     * bytes in a ResponseEntity.
     */
    public byte[] getSnapshotRates(String id);

    /**
     * Deprecated; updateExpiryOfLanesAsPerContractV2 below takes a saved contract code in place of
     * this list of lane codes.
     */
    @Deprecated
    public void updateExpiryOfLanesAsPerContract(List<String> laneCodes,
            Long contractExpiryDate);

    public void updateExpiryOfLanesAsPerContractV2(String savedContractCode, Long contractExpiryDate);

    @Deprecated
    public Map<String, List<String>> getLanesToExpireDiscard(String contractCode);

    /**
     * cft arrives here as a String, whereas readZoomLanes and validateStandardRate take it as an
     * Integer.
     */
    public ImportLog importRetailManualZoomLanes(MultipartFile file, ImportType importType,
            String contractCode, String cft);

    public void persistLanesAndUpdateSequence(List<ZoomLane> zoomLanesToPersist, String contractCode,
            int zoomLaneSequence);

    /**
     * Declared without public, but interface methods are implicitly public, so it is as visible as
     * the rest.
     */
    void expireLanes(String contractCode, String from, String to,
            Long expiryTimestamp);

    void bulkExpireLanes(BulkExpireLaneDTO bulkExpireLaneDTO);

    public void createSuccessorLane(ZoomLaneDTO dto);

}
