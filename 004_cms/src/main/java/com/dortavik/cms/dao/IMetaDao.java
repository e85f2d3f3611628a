/*
 * Declares an interface with no members, so implementing it adds no operations.
 */
package com.dortavik.cms.dao;

public interface IMetaDao {
}
