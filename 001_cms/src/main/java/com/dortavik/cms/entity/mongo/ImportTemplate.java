/*
 * Mongo document in import_template listing, for one ImportType, the columns an import file may
 * carry. Each ImportColumn is embedded in the template document, not stored in its own collection.
 */
package com.dortavik.cms.entity.mongo;

import com.dortavik.cms.constants.ImportType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Columns an import file of one type must or may have.
 */
@Getter
@Setter
@Document(collection = "import_template")
public class ImportTemplate {

  @Id
  private String id;

  @Field
  private ImportType type;

  @Field
  private List<ImportColumn> columns;

  @Getter
  @Setter
  public static class ImportColumn {
    private String name;
    /**
     * Primitive boolean, so a column saved without this flag reads as not required.
     */
    private boolean required;
  }
}
