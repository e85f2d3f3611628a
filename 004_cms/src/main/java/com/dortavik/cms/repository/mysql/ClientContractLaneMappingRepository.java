/*
 * Spring Data repository over contract-to-lane mappings that reads lane references for contract
 * codes. Every read keeps only mappings whose isActive flag is set. The last read also requires
 * the lane to be active in zoom_lane_successor.
 */
package com.dortavik.cms.repository.mysql;

import com.dortavik.cms.entity.mysql.ClientContractLaneMapping;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ClientContractLaneMappingRepository extends JpaRepository<ClientContractLaneMapping, Long> {

	@Transactional(readOnly = true)
	@Query("SELECT laneReference from ClientContractLaneMapping where contractCode = :contractCode and isActive = 1 ")
    List<String> readLaneReferenceByContractCode(@Param("contractCode") String contractCode);

    /**
     * Same filter as the unordered read, but the newest mappings by id come first.
     */
    @Transactional(readOnly = true)
    @Query("SELECT laneReference from ClientContractLaneMapping where contractCode = :contractCode and isActive = 1 ORDER BY id DESC ")
    List<String> readLaneReferenceByContractCodeOrdered(@Param("contractCode") String contractCode);

    /**
     * Derived query returning whole mapping entities for several contract codes, highest id first.
     */
    @Transactional(readOnly = true)
    List<ClientContractLaneMapping> readByContractCodeInAndIsActiveIsTrueOrderByIdDesc(List<String> contractCodes);

    /**
     * The join can produce one row per successor row of a lane, so DISTINCT returns each lane
     * reference once. A lane is kept only when its successor status is ACTIVE and both is_active
     * flags are 1.
     */
    @Query(value =
            "select distinct (cclm.lane_reference) from client_contract_lane_mapping cclm " +
                    "join zoom_lane_successor zl on cclm.lane_reference =  zl.lane_reference " +
                    " where cclm.contract_code = :contractCode and zl.status = 'ACTIVE' and zl.is_active = 1 and cclm.is_active = 1 ",
            nativeQuery = true)
    List<String> getActiveLaneReferenceByContractCode(@Param("contractCode") String contractCode);
}
