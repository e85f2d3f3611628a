/*
 * Maps one record in the pincode collection, all String fields whose stored names are lowercase
 * run-together forms of the Java names. Only accessors and toString are generated, so instances
 * come from the implicit no-argument constructor.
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
