/*
 * Spring Data MongoDB repository for Pincode documents, returning every document that shares a
 * given pincode.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.Pincode;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PincodeRepository extends MongoRepository<Pincode, String> {
  List<Pincode> findByPincode(String pincode);
}
