/*
 * Maps one document in the client_properties collection, holding a client code, an older client
 * code, a route-code flag and a username. Lombok generates accessors, toString, constructors and a
 * builder that covers only the fields declared here, not those inherited from BaseMongoDoc.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.entity.mongo.base.BaseMongoDoc;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@ToString
@Builder
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Document( collection = "client_properties")
public class ClientProperties extends BaseMongoDoc {

    @Id
    private String id;

    @Field
    private String clientCode;

    @Field
    private String oldClientCode;

    /**
     * A primitive boolean is false when the stored document lacks this field.
     */
    @Field
    private boolean routeCodeMandatory;

    @Field
    private String username;
}
