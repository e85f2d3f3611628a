/*
 * Maps one document of the client_properties collection, holding a client's current code, its
 * earlier code and whether a route code is required. Lombok supplies accessors, toString and both
 * constructors. The class carries JPA entity annotations alongside the MongoDB mapping.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Document(collection = "client_properties")
public class ClientProperties extends BaseMongoDoc {

    /**
     * Spring Data MongoDB treats a field named id as the document identifier.
     */
    @Id
    private String  id;

    @Field
    private String  clientCode;

    @Field
    private String  oldClientCode;

    /**
     * As a primitive, this reads as false when the stored document lacks the field.
     */
    @Field
    private boolean routeCodeMandatory;
}
