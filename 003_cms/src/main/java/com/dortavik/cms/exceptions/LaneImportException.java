/*
 * Checked error for lane import failures, carrying an optional numeric code and a message that is
 * also used as the Throwable message.
 */
package com.dortavik.cms.exceptions;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class LaneImportException extends Exception {

    private Integer appErrorCode;
    private String appErrorMessage;

    public LaneImportException(Integer appErrorCode, String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorCode = appErrorCode;
        this.appErrorMessage = appErrorMessage;
    }

    public LaneImportException(String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorMessage = appErrorMessage;
    }

    /**
     * The message is built with String.format, so ("Row %d bad", 4) gives "Row 4 bad". A bad
     * pattern throws from this constructor. A lone String argument resolves to the single-string
     * constructor, where % is not interpreted.
     */
    public LaneImportException(String errorMessageFormat, Object... vars) {
        super(String.format(errorMessageFormat, vars));
        this.appErrorMessage = String.format(errorMessageFormat, vars);
    }
}
