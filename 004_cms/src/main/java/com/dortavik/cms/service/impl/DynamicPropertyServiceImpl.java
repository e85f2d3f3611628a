/*
 * Reads and writes runtime properties stored in MongoDB, each identified by a type, an optional
 * key and an optional service type, and each carrying an active flag. getProperty is the lookup
 * that every other method builds on. It sees only active records, and one type and service pair
 * skips the query and yields an in-memory value of "true". create(DTO) returns an existing match
 * instead of inserting, deactivate clears the active flag, and upsertExpressEnabled sets the
 * EXPRESS_ENABLED value for a client code. New records are stamped with the current time and the
 * current user's name.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.dtos.DynamicPropertyDTO;
import com.dortavik.cms.entity.mongo.DynamicProperty;
import com.dortavik.cms.enums.DynamicPropertyType;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.DynamicPropertyRepository;
import com.dortavik.cms.service.DynamicPropertyService;
import com.dortavik.finance.context.UserContext;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class DynamicPropertyServiceImpl implements DynamicPropertyService {

    private static final Logger log = LoggerFactory.getLogger(DynamicPropertyServiceImpl.class);

    /**
     * Field names in the Mongo documents that the lookup query matches on.
     */
    private static final String DYNAMIC_PROPERTY_TYPE_NS = "type";
    private static final String DYNAMIC_PROPERTY_KEY_NS = "key";
    private static final String IS_ACTIVE_NS = "is_active";
    private static final String SERVICE_TYPE_NS = "service_type";

    @Autowired
    @Qualifier("mongoTemplate")
    private MongoTemplate mongoTemplate;

    @Autowired
    private DynamicPropertyRepository dynamicPropertyRepository;


    @Override
    public DynamicProperty getProperty(DynamicPropertyType propertyType, String key, String serviceType) {
        if (propertyType == null) {
            throw new CMSException("property type cannot be null");
        }
        // For lane compression under ZOOM_CORPORATE the answer is fixed: a fresh, unsaved property
        // with value "true" is returned whatever is stored. As a result, create(DTO) for that pair
        // saves nothing, and deactivate saves that fresh object as a new inactive record.
        if(DynamicPropertyType.LANE_COMPRESSION_ACTIVE.equals(propertyType) && ServiceType.ZOOM_CORPORATE.name().equals(serviceType)) {
            return create(propertyType, key, "true", serviceType);
        }
        Query query = new Query();
        query.addCriteria(Criteria.where(DYNAMIC_PROPERTY_TYPE_NS).is(propertyType.name()));
        // Inactive records are invisible here, so after deactivate a lookup returns null and
        // create(DTO) inserts a new record.
        query.addCriteria(Criteria.where(IS_ACTIVE_NS).is(Boolean.TRUE));
        // A blank service type or key adds no criterion, so any active record of that type matches
        // and findOne returns one of them, or null if none match.
        if (!StringUtils.isBlank(serviceType)) {
            query.addCriteria(Criteria.where(SERVICE_TYPE_NS).is(serviceType));
        }
        if (!StringUtils.isBlank(key)) {
            query.addCriteria(Criteria.where(DYNAMIC_PROPERTY_KEY_NS).is(key));
        }
        return mongoTemplate.findOne(query, DynamicProperty.class);
    }

    @Override
    public DynamicPropertyDTO create(DynamicPropertyDTO dynamicPropertyDTO) {
        DynamicProperty dynamicProperty = getProperty(dynamicPropertyDTO.getType(), dynamicPropertyDTO.getKey(),
                dynamicPropertyDTO.getServiceType());
        // An existing active property wins: the DTO's value is neither saved nor compared.
        if (dynamicProperty != null) {
            return convert(dynamicProperty);
        }
        dynamicProperty = create(dynamicPropertyDTO.getType(),
                dynamicPropertyDTO.getKey(),
                dynamicPropertyDTO.getValue(),
                dynamicPropertyDTO.getServiceType());
        return convert(dynamicPropertyRepository.save(dynamicProperty));
    }

    @Override
    public DynamicPropertyDTO deactivate(DynamicPropertyType propertyType, String key, String serviceType) {
        DynamicProperty property = getProperty(propertyType, key, serviceType);
        if (property == null) {
            throw new CMSException("Could not find required property to deactivate!");
        }
        property.setIsActive(Boolean.FALSE);
        return convert(dynamicPropertyRepository.save(property));
    }

    @Override
    public void upsertExpressEnabled(String clientCode, ServiceType serviceType, Boolean value) {
        DynamicProperty property = getProperty(DynamicPropertyType.EXPRESS_ENABLED, clientCode, serviceType.name());
        // Only active records are found, so a deactivated EXPRESS_ENABLED entry leads to a new
        // record rather than being reactivated.
        if (property == null) {
            property = create(DynamicPropertyType.EXPRESS_ENABLED, clientCode, value.toString(), serviceType.name());
        }
        // Needed for an existing property; for a freshly built one it repeats the value already
        // set.
        property.setValue(value.toString());
        dynamicPropertyRepository.save(property);
    }

    private DynamicProperty create(DynamicPropertyType type, String key, String value, String serviceType) {
        DynamicProperty dynamicProperty = new DynamicProperty();
        dynamicProperty.setType(type.name());
        dynamicProperty.setKey(key);
        dynamicProperty.setValue(value);
        dynamicProperty.setServiceType(serviceType);
        dynamicProperty.setIsActive(Boolean.TRUE);
        dynamicProperty.setCreatedAt(DateTime.now().getMillis());
        // Requires a current UserContext to supply the creator's username.
        dynamicProperty.setCreatedBy(UserContext.current().getUsername());
        return dynamicProperty;

    }

    private DynamicPropertyDTO convert(DynamicProperty dynamicProperty) {
        DynamicPropertyDTO dynamicPropertyDTO = new DynamicPropertyDTO();
        // valueOf throws IllegalArgumentException if the stored type string is not an enum
        // constant name.
        dynamicPropertyDTO.setType(DynamicPropertyType.valueOf(dynamicProperty.getType()));
        dynamicPropertyDTO.setValue(dynamicProperty.getValue());
        dynamicPropertyDTO.setKey(dynamicProperty.getKey());
        dynamicPropertyDTO.setServiceType(dynamicProperty.getServiceType());
        dynamicPropertyDTO.setIsActive(dynamicProperty.getIsActive());
        return dynamicPropertyDTO;
    }
}
