/*
 * Spring service bean that looks up an environment property by name by passing each request
 * straight to the injected DAO and returning its result unchanged.
 */
package com.dortavik.cms.service.impl;

import com.dortavik.cms.dao.IEnvironmentPropertyDao;
import com.dortavik.cms.entity.mysql.EnvironmentProperty;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnvironmentPropertyService implements com.dortavik.cms.service.EnvironmentPropertyService {

	@Autowired
	private IEnvironmentPropertyDao environmentPropertyDao;

	@Override
	public EnvironmentProperty getProperty(String name) {
		// No check or default is added here, so for an unknown name the caller gets whatever the
		// DAO returns.
		return environmentPropertyDao.getByName(name);
	}
}
