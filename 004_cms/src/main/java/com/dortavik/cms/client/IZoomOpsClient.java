/*
 * Declares a single operation that returns a list of industry types.
 */
package com.dortavik.cms.client;

import com.dortavik.cms.pojo.IndustryType;

import java.util.List;

public interface IZoomOpsClient {

  List<IndustryType> getIndustryTypes();

}
