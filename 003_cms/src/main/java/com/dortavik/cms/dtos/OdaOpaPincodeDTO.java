/*
 * Holds a pincode and its service type. toString writes them as comma-separated key=value text,
 * and the Jackson creator fromJSON reads that same text back into a new instance.
 */
package com.dortavik.cms.dtos;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.zoom.datastore.enums.PincodeServiceType;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OdaOpaPincodeDTO {

    private Integer pincode;

    private PincodeServiceType pincodeServiceType;

    @Override
    public String toString() {
        return "pincode=" + pincode + ",pincodeServiceType=" + pincodeServiceType;
    }

    // Parses the "key=value,key=value" form produced by toString()
    @JsonCreator
    public static OdaOpaPincodeDTO fromJSON(String val) {
        ObjectMapper objectMapper = new ObjectMapper();

        // Null or empty input yields an instance with both fields null.
        if (StringUtils.isEmpty(val)) {
            return new OdaOpaPincodeDTO();
        }

        // Ignores keys other than the two fields instead of throwing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // A "null" value, as toString writes for an unset field, is dropped so that field stays
        // null. A piece without "=" makes v[1] throw ArrayIndexOutOfBoundsException, and a
        // repeated key makes toMap throw IllegalStateException.
        Map<String, String> map = Arrays.stream(val.split(","))
            .map(String::trim)
            .map(v -> v.split("="))
            .filter(v -> !"null".equals(v[1]))
            .collect(Collectors.toMap(v -> v[0], v -> v[1]));

        // Jackson coerces the string values, so "pincode=560001,pincodeServiceType=null" gives
        // pincode 560001 and a null service type.
        return objectMapper.convertValue(map, OdaOpaPincodeDTO.class);
    }

}
