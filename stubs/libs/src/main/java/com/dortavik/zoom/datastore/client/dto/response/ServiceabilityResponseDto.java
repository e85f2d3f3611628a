// Stand-in for the zoom datastore library: base type of serviceability answers (written from the callers).
package com.dortavik.zoom.datastore.client.dto.response;

import java.io.Serializable;

public class ServiceabilityResponseDto implements Serializable {
}
