/*
 * Mutable Lombok holder for one slab: its sequence, from and to bounds, a value, and minimum and
 * maximum amounts.
 */
package com.dortavik.cms.dtos;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SlabDTO {
    /**
     * Being primitive, this field is 0 when left unset, while the BigDecimal fields stay null.
     */
    private int sequence;
    private BigDecimal from;
    private BigDecimal to;
    private BigDecimal value;
    private BigDecimal minimum;
    private BigDecimal maximum;
}
