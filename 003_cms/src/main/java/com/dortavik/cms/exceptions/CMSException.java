/*
 * Unchecked application error holding an optional numeric code and a message. The message also
 * goes to RuntimeException, so getMessage and getAppErrorMessage agree.
 */
package com.dortavik.cms.exceptions;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class CMSException extends RuntimeException {

    private Integer appErrorCode;
    private String appErrorMessage;

    public CMSException(Integer appErrorCode, String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorCode = appErrorCode;
        this.appErrorMessage = appErrorMessage;
    }

    /**
     * This constructor leaves appErrorCode null, so readers of the code must allow null.
     */
    public CMSException(String appErrorMessage) {
        super(appErrorMessage);
        this.appErrorMessage = appErrorMessage;
    }
}
