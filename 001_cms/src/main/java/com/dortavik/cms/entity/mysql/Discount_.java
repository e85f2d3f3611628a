/*
 * Declares the JPA static metamodel for the Discount entity, with one typed attribute per
 * persistent field, so Criteria API queries can name discount columns with checked Java types
 * instead of strings. The persistence provider assigns these static fields when the persistence
 * unit starts, so they are null before then. The attributes inherited from BaseAuditableEntity_
 * come through the superclass.
 */
package com.dortavik.cms.entity.mysql;

import com.dortavik.cms.constants.DiscountCriteria;
import com.dortavik.cms.constants.DiscountStatus;
import com.dortavik.cms.constants.DiscountType;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity_;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(Discount.class)
public abstract class Discount_ extends BaseAuditableEntity_ {
    public static volatile SingularAttribute<Discount, String> components;
    public static volatile SingularAttribute<Discount, String> code;
    /**
     * Each generic type must match the entity field's declared type, so this enum-typed attribute
     * lets a predicate compare against DiscountCriteria constants directly.
     */
    public static volatile SingularAttribute<Discount, DiscountCriteria> criteria;
    public static volatile SingularAttribute<Discount, Integer> currentUsageCount;
    public static volatile SingularAttribute<Discount, BigDecimal> floorAmount;
    public static volatile SingularAttribute<Discount, DiscountType> type;
    public static volatile SingularAttribute<Discount, String> supportDocBucketPath;
    /**
     * Dates are typed as Joda DateTime here, so criteria comparisons on them need DateTime values.
     */
    public static volatile SingularAttribute<Discount, DateTime> expiryDate;
    public static volatile SingularAttribute<Discount, String> consignorCode;
    public static volatile SingularAttribute<Discount, Integer> maximumUsageCount;
    public static volatile SingularAttribute<Discount, BigDecimal> value;
    public static volatile SingularAttribute<Discount, String> internalCode;
    public static volatile SingularAttribute<Discount, DateTime> effectiveDate;
    public static volatile SingularAttribute<Discount, DiscountStatus> status;
}
