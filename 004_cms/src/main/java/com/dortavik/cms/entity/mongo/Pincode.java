/*
 * Maps one document of the pincode collection: a postal office record with its name, type,
 * delivery status and the division, region, circle, taluk, district and state it belongs to. Each
 * field names its lowercase stored key explicitly, so the camelCase Java names can differ from the
 * stored keys. Lombok supplies accessors and toString.
 */
package com.dortavik.cms.entity.mongo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@ToString
@Document(collection = "pincode")
public class Pincode {

    @Field("officename")
    private String officeName;

    /**
     * Kept as a String, so any leading zeros are preserved.
     */
    @Field("pincode")
    private String pincode;

    @Field("officetype")
    private String officeType;

    @Field("deliverystatus")
    private String deliveryStatus;

    @Field("divisionname")
    private String divisionName;

    @Field("regionname")
    private String regionName;

    @Field("circlename")
    private String circleName;

    @Field("taluk")
    private String taluk;

    @Field("districtname")
    private String districtName;

    @Field("statename")
    private String stateName;

}
