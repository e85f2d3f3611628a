/*
 * Carries a client's identifying fields with its addresses and contact persons, annotated for Bean
 * Validation so each malformed field can be rejected on its own. @Valid on the two lists makes
 * validation cascade into each nested ClientAddressDTO and ClientSpocDTO. Lombok generates
 * accessors, a builder, both constructors and toString for the outer class. The nested classes get
 * only accessors and toString. The two filter methods read the addresses list and return new
 * lists, leaving it unchanged.
 */
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.ClientSpocType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.enums.AddressType;
import com.dortavik.cms.enums.ClientStatus;
import com.dortavik.cms.enums.GSTExemptionType;
import com.dortavik.cms.enums.GSTStatus;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.SafeHtml;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ClientDTO implements Serializable {

    private static final long serialVersionUID = -3649285369162252355L;

    @Pattern(regexp = "[a-zA-Z0-9]{5}", message = "Invalid format")
    @SafeHtml
    private String code;

    /**
     * The same five-character form behind a literal P- prefix, e.g. P-AB123.
     */
    @Pattern(regexp = "P-[a-zA-Z0-9]{5}", message = "Invalid format")
    @SafeHtml
    private String parentCode;

    /**
     * Needs at least one character, and every character must be a letter, a digit, whitespace or
     * one of . , - & / ( ), so an empty string fails.
     */
    @Pattern(regexp = "^[a-zA-Z0-9.,\\-&\\/()\\s]+$", message = "Invalid format")
    @SafeHtml
    private String name;

    @Pattern(regexp = "^[a-zA-Z0-9.,\\-&\\/()\\s]+$", message = "Invalid format")
    @SafeHtml
    private String legalEntityName;

    /**
     * The alternative after the bar is empty, so the pattern accepts either a ten-character value
     * such as ABCD12345E or an empty string.
     */
    @Pattern(regexp = "[A-Z]{4}[0-9]{5}[A-Z]{1}|", message = "Invalid format")
    @SafeHtml
    private String tan;

    /**
     * One to twenty printable ASCII characters, space through tilde.
     */
    @Pattern(regexp = "^[ -~]{1,20}$", message = "Invalid format")
    @SafeHtml
    private String dortavikVendorCode;

    private List<String> remarkIds;

    @SafeHtml
    private String comment;

    @NotBlank(message = "Cannot be empty")
    private String industryType;

    @Valid
    @Builder.Default
    private List<ClientAddressDTO> addresses = new ArrayList<>(0);

    @Valid
    private List<ClientSpocDTO> contacts = new ArrayList<>(0);

    private ClientStatus clientStatus;

    private String parentName;

    private String parentLegalName;

    @Getter
    @Setter
    @ToString
    public static class ClientAddressDTO implements Serializable {
        private static final long serialVersionUID = -3649285369162252353L;

        private Long id;

        @SafeHtml
        private String billingLegalEntityName;

        @Pattern(regexp = "^[a-zA-Z0-9.#\\[\\](){}+_|,\\-&\\/\\s]+$", message = "Invalid format")
        @SafeHtml
        private String addressLine1;

        @SafeHtml
        private String addressLine2;

        @SafeHtml
        private String landmark;

        @NotBlank(message = "Cannot be empty")
        private String city;

        @NotBlank(message = "Cannot be empty")
        private String state;

        private String stateDisplayName;

        /**
         * Six digits with a non-zero first digit: 110001 passes and 012345 fails.
         */
        @Pattern(regexp = "^[1-9][0-9]{5}$", message = "Invalid format of Pincode!")
        private String pincode;

        @Pattern(regexp = "^[a-zA-Z0-9\\.\\-_']+@[a-zA-Z0-9-]{1,61}[\\.][a-zA-Z0-9-]{1,61}(?:\\.[a-zA-Z0-9]+|)+$", message = "Invalid format")
        private String email;

        @Pattern(regexp = "[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}", message = "Invalid format")
        private String pan;

        /**
         * Exactly twenty-one characters: L or U, five digits, two capitals, four digits, three
         * capitals and six digits.
         */
        @Pattern(regexp = "^[LU][0-9]{5}[A-Z]{2}[0-9]{4}[A-Z]{3}[0-9]{6}$", message = "Invalid CIN format")
        private String cin;

        private AddressType addressType;

        @SafeHtml
        private String attention;

        @SafeHtml
        private String header;

        @SafeHtml
        private String footer;

        @Pattern(regexp = "\\d{10,14}", message = "Invalid format")
        private String contact;

        /**
         * The implicit no-args constructor, the only constructor here, sets this default and
         * primary's FALSE.
         */
        private GSTStatus gstApplicable = GSTStatus.APPLICABLE;

        private GSTExemptionType gstExemptionType;

        private BigDecimal gstPercentage;

        private String gstin;

        private Boolean primary = Boolean.FALSE;

        /**
         * Equality rests on id alone: two addresses are equal only when both ids are non-null and
         * equal, so an address without an id equals nothing but itself.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ClientAddressDTO that = (ClientAddressDTO)o;
            return (id != null && that.id != null && id.equals(that.id));
        }

        /**
         * Matches equals: equal ids give equal hashes, and every address without an id hashes to
         * 0.
         */
        @Override
        public int hashCode() {
            return (id != null ? id.hashCode() : 0);
        }
    }

    @Getter
    @Setter
    @ToString
    public static class ClientSpocDTO implements Serializable {
        private static final long serialVersionUID = -3649285369162252354L;

        private Long id;

        @NotNull(message = "Cannot be empty")
        private ClientSpocType type;

        @NotNull(message = "Cannot be empty")
        private Integer level;

        @NotNull(message = "Cannot be empty")
        private ServiceType serviceType;

        /**
         * The possessive quantifiers never backtrack. The value is a run of letters, digits, dots
         * and spaces, then hyphens, apostrophes, whitespace, letters or dots. J. O'Neil passes,
         * but a digit after an apostrophe fails.
         */
        @Pattern(regexp = "^[a-zA-Z0-9. ]++[\\-'\\sa-zA-Z.]*+$", message = "Invalid format")
        @SafeHtml
        private String name;

        private String phoneNumber;

        private Boolean isSSoUserCreated;

        @Pattern(regexp = "^[a-zA-Z0-9\\.\\-_']+@[a-zA-Z0-9-]{1,61}[\\.][a-zA-Z0-9-]{1,61}(?:\\.[a-zA-Z0-9]+|)+$", message = "Invalid format")
        private String email;
    }

    /**
     * An address with no type counts as billing: for types [null, BILLING, MAILING] the first two
     * are returned.
     */
    public List<ClientAddressDTO> filterBillingAddress() {
        return this.getAddresses().stream()
                .filter(addr -> addr.getAddressType() == null || AddressType.BILLING.equals(addr.getAddressType()))
                .collect(Collectors.toList());
    }

    /**
     * Returns only addresses typed MAILING; untyped addresses go to the billing list instead, so
     * the two results never overlap.
     */
    public List<ClientAddressDTO> filterMailingAddress() {
        return this.getAddresses().stream().filter(addr -> AddressType.MAILING.equals(addr.getAddressType()))
                .collect(Collectors.toList());
    }
}
