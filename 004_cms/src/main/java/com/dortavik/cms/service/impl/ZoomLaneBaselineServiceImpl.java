/*
 * Stores a batch of ZOOM_CONSIGNOR baseline rates. It first deactivates the active rows that share
 * an origin, destination and CFT key with the incoming rates, then saves the new rates. Both steps
 * run in the one transaction opened by create, so a failure in either rolls back the whole batch.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.dtos.ZoomLaneBaselineRateDTO;
import com.dortavik.cms.entity.mysql.ZoomLaneBaseline;
import com.dortavik.cms.enums.LaneBaselineType;
import com.dortavik.cms.repository.mysql.ZoomLaneBaselineRepository;
import com.dortavik.cms.service.ZoomLaneBaselineService;

import java.beans.ConstructorProperties;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ZoomLaneBaselineServiceImpl implements ZoomLaneBaselineService {
    private final ZoomLaneBaselineRepository zoomLaneBaselineRepository;

    @Override
    @Transactional
    public void create(
            final List<ZoomLaneBaselineRateDTO> baselineRates) {
        // Deactivation runs before the save, so the lookup sees only rows that existed before this
        // batch.
        markExistingBaselineRatesInactive(baselineRates);
        List<ZoomLaneBaseline> zoomLaneBaselines = convertAllToZoomLaneBaseline(baselineRates);
        zoomLaneBaselineRepository.saveAll(zoomLaneBaselines);
    }

    @Override
    @Transactional
    public ZoomLaneBaseline readByTypeAndOriginAndDestinationAndCft(LaneBaselineType type, String origin, String destination, Double cft) {
        return zoomLaneBaselineRepository.findByTypeAndOriginAndDestinationAndCftAndIsActiveIsTrue(type, origin, destination, cft);
    }

    /**
     * Deactivates the active rows of this type that match the incoming keys and saves them. The
     * query filters each field by its own set of values, so it can return combinations that are
     * not in the batch; removeIf then keeps only the exact origin, destination and CFT keys.
     */
    private void markExistingBaselineRatesInactive(List<ZoomLaneBaselineRateDTO> baselineRates) {
        Set<String> origins = new HashSet<>();
        Set<String> destinations = new HashSet<>();
        Set<Double> cfts = new HashSet<>();
        Set<String> baselineHashes = new HashSet<>();
        baselineRates.forEach(baselineRate -> {
            origins.add(baselineRate.getOrigin());
            destinations.add(baselineRate.getDestination());
            cfts.add(baselineRate.getCft());
            baselineHashes.add(getODCFTHashCode(baselineRate.getOrigin(), baselineRate.getDestination(), baselineRate.getCft()));
        });
        final List<ZoomLaneBaseline> existingBaselineRates = zoomLaneBaselineRepository.findByTypeAndOriginInAndDestinationInAndCftInAndIsActiveIsTrue(LaneBaselineType.ZOOM_CONSIGNOR, origins, destinations, cfts);
        // Example: incoming A to X and B to Y give origins {A, B} and destinations {X, Y}. The
        // query can also return an active A to Y row, whose key is not in baselineHashes, so it
        // stays active.
        existingBaselineRates.removeIf(zoomLaneBaseline -> !baselineHashes.contains(getODCFTHashCode(zoomLaneBaseline.getOrigin(), zoomLaneBaseline.getDestination(), zoomLaneBaseline.getCft())));
        existingBaselineRates.forEach(zoomLaneBaseline -> zoomLaneBaseline.setIsActive(Boolean.FALSE));
        zoomLaneBaselineRepository.saveAll(existingBaselineRates);
    }

    /**
     * The CFT is truncated by intValue, so 10.0 and 10.7 both give the key "A-X-10" for origin A
     * and destination X.
     */
    private String getODCFTHashCode(String origin, String destination, Double cft) {
        return origin + "-" + destination + "-" + cft.intValue();
    }

    private List<ZoomLaneBaseline> convertAllToZoomLaneBaseline(List<ZoomLaneBaselineRateDTO> zoomLaneDTOs) {
        return zoomLaneDTOs.stream().map(this::convertToZoomLaneBaseline).collect(Collectors.toList());
    }
    /**
     * Every new row gets type ZOOM_CONSIGNOR; isActive is not set here.
     */
    private ZoomLaneBaseline convertToZoomLaneBaseline(ZoomLaneBaselineRateDTO zoomLaneBaselineRateDTO) {
        final ZoomLaneBaseline zoomLaneBaseline = new ZoomLaneBaseline();
        zoomLaneBaseline.setType(LaneBaselineType.ZOOM_CONSIGNOR);
        zoomLaneBaseline.setOrigin(zoomLaneBaselineRateDTO.getOrigin());
        zoomLaneBaseline.setDestination(zoomLaneBaselineRateDTO.getDestination());
        zoomLaneBaseline.setCft(zoomLaneBaselineRateDTO.getCft());
        zoomLaneBaseline.setRate(zoomLaneBaselineRateDTO.getRate());
        return zoomLaneBaseline;
    }

    @ConstructorProperties("zoomLaneBaselineRepository")
    @Autowired
    public ZoomLaneBaselineServiceImpl(final ZoomLaneBaselineRepository zoomLaneBaselineRepository) {
        this.zoomLaneBaselineRepository = zoomLaneBaselineRepository;
    }
}
