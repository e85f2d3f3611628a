/*
 * Declares a lookup that returns the environment property for a key.
 */
package com.dortavik.cms.service;

import com.dortavik.cms.entity.mysql.EnvironmentProperty;

public interface EnvironmentPropertyService {

  EnvironmentProperty getProperty(String key);
}
