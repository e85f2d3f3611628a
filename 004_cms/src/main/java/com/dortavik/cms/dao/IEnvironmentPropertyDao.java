/*
 * Contract for looking up a single environment property by its name.
 */
package com.dortavik.cms.dao;

import com.dortavik.cms.entity.mysql.EnvironmentProperty;

public interface IEnvironmentPropertyDao {

  EnvironmentProperty getByName(String name);

}
