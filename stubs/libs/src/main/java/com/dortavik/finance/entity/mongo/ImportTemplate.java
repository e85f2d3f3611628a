// Stand-in for the maker's finance library: the columns an import file of one type has (Mongo collection finance_import_template).
package com.dortavik.finance.entity.mongo;

import com.dortavik.finance.enums.ImportType;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "finance_import_template")
public class ImportTemplate implements Serializable {

  @Id
  private String id;
  private ImportType type;
  private List<ImportColumn> columns;

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class ImportColumn implements Serializable {

    /** Header text; matched against file headers ignoring case and non-word characters. */
    private String name;
    private boolean required;
  }
}
