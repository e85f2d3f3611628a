// Stand-in for the maker's finance library: Spring Data repository of export jobs.
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ExportJob;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ExportJobRepository extends MongoRepository<ExportJob, String> {
}
