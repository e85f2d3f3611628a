/*
 * Spring Data MongoDB repository for TrainingFallbackResponse documents, returning a single
 * fallback response matched on its type enum.
 */
package com.dortavik.cms.repository.mongo;

import com.dortavik.cms.entity.mongo.TrainingFallbackResponse;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface TrainingFallbackResponseRepository extends MongoRepository<TrainingFallbackResponse, String> {

  TrainingFallbackResponse findByType(TrainingFallbackResponse.FallbackResponseType type);
}
