// Stand-in for the maker's finance library: Spring Data repository of import logs.
package com.dortavik.finance.repository.mongo;

import com.dortavik.finance.entity.mongo.ImportLog;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ImportLogRepository extends MongoRepository<ImportLog, String> {
}
