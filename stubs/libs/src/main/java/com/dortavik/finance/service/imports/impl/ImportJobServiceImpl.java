// Stand-in for the maker's finance library: the import job framework (ImportJobService + ImportHandlerRegistry, bean "financeImportJobService").
package com.dortavik.finance.service.imports.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportStatus;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.repository.mongo.ImportLogRepository;
import com.dortavik.finance.repository.mongo.ImportTemplateRepository;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.finance.service.s3.IS3Service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * An import runs on the calling thread, so the handler sees the caller's UserContext: the upload
 * is stored in the finance bucket, converted to CSV when it is a spreadsheet, its header checked
 * against the type's template, then preProcess (own pass over the rows), handleRow per row (each
 * row in a transaction of its own) and postProcess run; rows that fail go to an error file
 * (original columns + Error) stored next to the upload. Imports of one type run one at a time (handlers keep per-import state).
 */
@Service("financeImportJobService")
public class ImportJobServiceImpl implements ImportJobService, ImportHandlerRegistry {

  private static final Logger log = LoggerFactory.getLogger(ImportJobServiceImpl.class);
  private static final String TEMPLATES = "finance/import-templates.json";
  private static final char DELIMITER = ',';
  private static final int SAVE_EVERY_ROWS = 100;

  private final Map<ImportType, ImportHandler> handlers = new ConcurrentHashMap<>();
  private final Map<ImportType, Object> typeLocks = new ConcurrentHashMap<>();
  private final Set<String> interrupted = ConcurrentHashMap.newKeySet();

  @Autowired
  private ImportLogRepository importLogRepository;

  @Autowired
  private ImportTemplateRepository importTemplateRepository;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  private IS3Service s3Service;

  @Autowired
  private TransactionTemplate transactionTemplate;

  @Value("${finance.aws.bucket:cms-finance}")
  private String bucket;

  @Override
  public void registerHandler(ImportType importType, ImportHandler importHandler) {
    handlers.put(importType, importHandler);
    log.info("Import handler for {}: {}", importType, importHandler.getClass().getName());
  }

  @Override
  public ImportLog executeImport(MultipartFile file, ImportType importType, String additionalParam) {
    ImportLog importLog = registerImport(file, importType, additionalParam);
    ImportHandler handler = handlers.get(importType);
    if (handler == null) {
      throw fail(importLog, "No import handler for " + importType);
    }
    MultipartFile csv;
    ImportTemplate template;
    try {
      csv = convertExcelToCsv(file);
      template = getImportTemplate(importType);
    } catch (FinanceException e) {
      throw fail(importLog, e.getAppErrorMessage());
    }
    synchronized (typeLocks.computeIfAbsent(importType, type -> new Object())) {
      return runImport(importLog, csv, template, handler, additionalParam);
    }
  }

  private ImportLog runImport(ImportLog importLog, MultipartFile csv, ImportTemplate template,
      ImportHandler handler, String additionalParam) {
    DelimitedFileParser.RowIterator rows = parse(csv);
    List<String> missing = missingColumns(template, rows.getHeader());
    if (!missing.isEmpty()) {
      throw fail(importLog, "Missing columns - " + String.join(",", missing));
    }
    File errorFile = null;
    try {
      errorFile = Files.createTempFile("import-" + importLog.getId() + "-", ".csv").toFile();
      try (ErrorLogWriter errorLogWriter = new ErrorLogWriter(errorFile, rows.getHeader(), DELIMITER)) {
        try {
          handler.preProcess(parse(csv), errorLogWriter, additionalParam);
        } catch (RuntimeException e) {
          log.warn("Import {} rejected by {}", importLog.getId(), handler.getClass().getName(), e);
          throw fail(importLog, message(e));
        }
        handleRows(importLog, rows, template, handler, errorLogWriter, additionalParam);
        try {
          handler.postProcess(importLog);
        } catch (RuntimeException e) {
          log.error("Import {} failed after its rows", importLog.getId(), e);
          importLog.setStatus(ImportStatus.FAILED);
          importLog.setErrorMessage(message(e));
        }
      }
      if (importLog.getFailedRowCount() > 0) {
        storeErrorFile(importLog, errorFile);
      }
    } catch (IOException e) {
      throw fail(importLog, "Could not write the error file: " + e.getMessage());
    } finally {
      interrupted.remove(importLog.getId());
      if (errorFile != null && !errorFile.delete()) {
        log.warn("Could not delete {}", errorFile);
      }
    }
    if (importLog.getStatus() == ImportStatus.IN_PROGRESS) {
      importLog.setStatus(status(importLog));
    }
    return saveImportLog(importLog);
  }

  private void handleRows(ImportLog importLog, DelimitedFileParser.RowIterator rows, ImportTemplate template,
      ImportHandler handler, ErrorLogWriter errorLogWriter, String additionalParam) {
    int handled = 0;
    while (rows.hasNext()) {
      if (interrupted.contains(importLog.getId())) {
        log.info("Import {} interrupted after {} rows", importLog.getId(), handled);
        importLog.setStatus(ImportStatus.INTERRUPTED);
        importLog.setErrorMessage("Interrupted after " + handled + " rows");
        return;
      }
      Row row = rows.next();
      try {
        transactionTemplate.execute(status -> {
          handler.handleRow(row, template, additionalParam);
          return null;
        });
        importLog.setSuccessRowCount(importLog.getSuccessRowCount() + 1);
      } catch (RuntimeException e) {
        log.info("Import {} line {} failed: {}", importLog.getId(), row.getLineNo(), message(e));
        importLog.setFailedRowCount(importLog.getFailedRowCount() + 1);
        errorLogWriter.write(row, message(e));
      }
      if (++handled % SAVE_EVERY_ROWS == 0) {
        saveImportLog(importLog);
      }
    }
  }

  private void storeErrorFile(ImportLog importLog, File errorFile) {
    String key = String.format("import-logs/%s-%s-log.csv", importLog.getImportType(), importLog.getId());
    try {
      URL url = s3Service.uploadFile(bucket, errorFile, key);
      if (url != null) {
        importLog.setLogFileName(key);
        importLog.setLogFileUrl(url.toString());
      }
    } catch (FileNotFoundException e) {
      log.error("Could not store the error file of import {}", importLog.getId(), e);
    }
  }

  @Override
  public ImportLog registerImport(MultipartFile file, ImportType importType, String additionalParam) {
    UserContext user = UserContext.current();
    ImportLog importLog = new ImportLog();
    importLog.setImportType(importType);
    importLog.setStatus(ImportStatus.IN_PROGRESS);
    importLog.setAdditionalParam(additionalParam);
    importLog.setFileName(file.getOriginalFilename() != null ? file.getOriginalFilename() : file.getName());
    importLog.setCreatedBy(user.getUserId());
    importLog.setCreatedByName(user.getEmail() != null ? user.getEmail() : user.getUsername());
    importLog.setCreatedAt(System.currentTimeMillis());
    importLog = saveImportLog(importLog);
    MultipartFile csv;
    try {
      csv = convertExcelToCsv(file);
    } catch (FinanceException e) {
      throw fail(importLog, e.getAppErrorMessage());
    }
    String key = String.format("imports/%s/%s/%s", importType, importLog.getId(),
        FilenameUtils.getName(csv.getOriginalFilename() != null ? csv.getOriginalFilename() : csv.getName()));
    try (InputStream in = csv.getInputStream()) {
      URL url = s3Service.uploadFile(bucket, in, key);
      if (url == null) {
        throw fail(importLog, "Could not store the uploaded file");
      }
      importLog.setImportedFileS3Key(key);
      importLog.setFileUrl(url.toString());
    } catch (IOException e) {
      throw fail(importLog, "Could not store the uploaded file: " + e.getMessage());
    }
    return saveImportLog(importLog);
  }

  @Override
  public MultipartFile convertExcelToCsv(MultipartFile file) {
    String name = file.getOriginalFilename() != null ? file.getOriginalFilename() : file.getName();
    String extension = FilenameUtils.getExtension(name).toLowerCase();
    if ("csv".equals(extension)) {
      return file;
    }
    if (!"xlsx".equals(extension) && !"xls".equals(extension)) {
      throw new FinanceException("File format not supported! Use .csv or .xlsx");
    }
    StringBuilder csv = new StringBuilder();
    try (InputStream in = file.getInputStream(); Workbook workbook = WorkbookFactory.create(in)) {
      Sheet sheet = workbook.getSheetAt(0);
      DataFormatter formatter = new DataFormatter();
      FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
      org.apache.poi.ss.usermodel.Row header = sheet.getRow(sheet.getFirstRowNum());
      int width = header == null ? 0 : Math.max(header.getLastCellNum(), 0);
      for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
        org.apache.poi.ss.usermodel.Row row = sheet.getRow(r);
        int cells = Math.max(width, row == null ? 0 : row.getLastCellNum());
        List<String> values = new ArrayList<>(cells);
        for (int c = 0; c < cells; c++) {
          Cell cell = row == null ? null : row.getCell(c);
          values.add(cell == null ? "" : escape(formatter.formatCellValue(cell, evaluator)));
        }
        csv.append(String.join(String.valueOf(DELIMITER), values)).append('\n');
      }
    } catch (Exception e) {
      throw new FinanceException("Could not read the spreadsheet: " + e.getMessage());
    }
    return new CsvFile(file.getName(), FilenameUtils.getBaseName(name) + ".csv",
        csv.toString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public ImportTemplate getImportTemplate(ImportType importType) {
    ImportTemplate template = importTemplateRepository.findFirstByType(importType);
    if (template == null && loadTemplates() > 0) {
      template = importTemplateRepository.findFirstByType(importType);
    }
    if (template == null) {
      throw new FinanceException("Template [" + importType + "] does not exist.");
    }
    return template;
  }

  @EventListener(ApplicationReadyEvent.class)
  public void onReady() {
    loadTemplates();
  }

  /** Stores the shipped templates of the types that have none yet; returns how many. */
  private synchronized int loadTemplates() {
    int added = 0;
    try (InputStream in = new ClassPathResource(TEMPLATES).getInputStream()) {
      for (JsonNode node : new ObjectMapper().readTree(in).get("templates")) {
        ImportType type = ImportType.valueOf(node.get("type").asText());
        if (importTemplateRepository.findFirstByType(type) != null) {
          continue;
        }
        ImportTemplate template = new ImportTemplate();
        template.setType(type);
        List<ImportTemplate.ImportColumn> columns = new ArrayList<>();
        for (JsonNode column : node.get("columns")) {
          String name = column.asText();
          boolean required = name.endsWith("*");
          columns.add(new ImportTemplate.ImportColumn(required ? name.substring(0, name.length() - 1) : name,
              required));
        }
        template.setColumns(columns);
        importTemplateRepository.save(template);
        added++;
      }
      if (added > 0) {
        log.info("Stored {} import templates", added);
      }
    } catch (IOException | RuntimeException e) {
      log.error("Could not load the import templates", e);
    }
    return added;
  }

  @Override
  public ResponseEntity<byte[]> getSample(ImportType importType) throws IOException {
    String header = getImportTemplate(importType).getColumns().stream()
        .map(column -> escape(column.getName()) + (column.isRequired() ? "*" : ""))
        .collect(Collectors.joining(String.valueOf(DELIMITER)));
    return download((header + "\n").getBytes(StandardCharsets.UTF_8),
        importType.name().toLowerCase() + ".csv", MediaType.parseMediaType("text/csv"));
  }

  @Override
  public ResponseEntity<byte[]> getImportLogFile(String s3Key) {
    try {
      S3Object object = s3Service.viewDocumentFromS3(bucket, s3Key);
      if (object == null) {
        throw new FileNotFoundException(s3Key);
      }
      return download(IOUtils.toByteArray(object.getObjectContent()), FilenameUtils.getName(s3Key),
          MediaType.APPLICATION_OCTET_STREAM);
    } catch (IOException e) {
      throw new FinanceException(404, "File not found: " + s3Key);
    }
  }

  @Override
  public PaginatedResponse<ImportLog> getImportLogs(List<ImportType> importTypes, String additionalParam,
      Long from, Long to, int page, int size) {
    UserContext user = UserContext.current();
    Criteria criteria = user.getUserId() != null ? Criteria.where("createdBy").is(user.getUserId())
        : Criteria.where("createdByName").is(user.getEmail() != null ? user.getEmail() : user.getUsername());
    if (importTypes != null && !importTypes.isEmpty()) {
      criteria.and("importType").in(importTypes);
    }
    return findLogs(criteria, additionalParam, from, to, page, size);
  }

  @Override
  public PaginatedResponse<ImportLog> getUserAgnosticImportLogs(ImportType importType, String additionalParam,
      Long from, Long to, int page, int size) {
    return findLogs(Criteria.where("importType").is(importType), additionalParam, from, to, page, size);
  }

  /** Newest first; additionalParam matches logs whose parameter starts with it. */
  private PaginatedResponse<ImportLog> findLogs(Criteria criteria, String additionalParam, Long from, Long to,
      int page, int size) {
    if (additionalParam != null && !additionalParam.isEmpty()) {
      criteria.and("additionalParam").regex("^" + Pattern.quote(additionalParam));
    }
    if (from != null || to != null) {
      Criteria createdAt = criteria.and("createdAt");
      if (from != null) {
        createdAt.gte(from);
      }
      if (to != null) {
        createdAt.lte(to);
      }
    }
    Query query = Query.query(criteria);
    long total = mongoTemplate.count(query, ImportLog.class);
    query.with(Sort.by(Sort.Direction.DESC, "createdAt")).skip((long) page * size).limit(size);
    return new PaginatedResponse<>(mongoTemplate.find(query, ImportLog.class), total, page + 1, size);
  }

  /** Stops a running import before its next row; the rows handled so far stay. */
  @Override
  public ImportLog interruptImport(String importId) {
    ImportLog importLog = getImportLog(importId);
    if (importLog.getStatus() != ImportStatus.IN_PROGRESS) {
      throw new FinanceException("Import " + importId + " is not in progress (" + importLog.getStatus() + ")");
    }
    interrupted.add(importId);
    UserContext user = UserContext.current();
    importLog.setStatus(ImportStatus.INTERRUPTED);
    importLog.setErrorMessage("Interrupted by " + (user.getEmail() != null ? user.getEmail() : user.getUsername()));
    return saveImportLog(importLog);
  }

  @Override
  public ImportLog getImportLog(String importId) {
    return importLogRepository.findById(importId)
        .orElseThrow(() -> new FinanceException(404, "No import with id " + importId));
  }

  @Override
  public ImportLog saveImportLog(ImportLog importLog) {
    importLog.setUpdatedAt(System.currentTimeMillis());
    return importLogRepository.save(importLog);
  }

  /** Marks a framework-external import finished (SUCCESS, or PARTIAL_SUCCESS with failed rows). */
  @Override
  public ImportLog markComplete(ImportLog importLog) {
    importLog.setStatus(status(importLog));
    return saveImportLog(importLog);
  }

  private static ImportStatus status(ImportLog importLog) {
    if (importLog.getFailedRowCount() == null || importLog.getFailedRowCount() == 0) {
      return ImportStatus.SUCCESS;
    }
    return importLog.getSuccessRowCount() != null && importLog.getSuccessRowCount() > 0
        ? ImportStatus.PARTIAL_SUCCESS : ImportStatus.FAILED;
  }

  private FinanceException fail(ImportLog importLog, String errorMessage) {
    importLog.setStatus(ImportStatus.FAILED);
    importLog.setErrorMessage(errorMessage);
    saveImportLog(importLog);
    return new FinanceException(errorMessage);
  }

  private static DelimitedFileParser.RowIterator parse(MultipartFile csv) {
    try {
      return new DelimitedFileParser(csv.getInputStream(), DELIMITER).parse();
    } catch (IOException e) {
      throw new FinanceException("Could not read the file: " + e.getMessage());
    }
  }

  private static List<String> missingColumns(ImportTemplate template, List<String> header) {
    Set<String> present = header.stream().map(Row::normalise).collect(Collectors.toSet());
    return template.getColumns().stream()
        .filter(column -> column.isRequired() && !present.contains(Row.normalise(column.getName())))
        .map(ImportTemplate.ImportColumn::getName)
        .collect(Collectors.toList());
  }

  private static String message(Exception e) {
    return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
  }

  private static String escape(String value) {
    if (value.indexOf(DELIMITER) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0) {
      return '"' + value.replace("\"", "\"\"") + '"';
    }
    return value;
  }

  private static ResponseEntity<byte[]> download(byte[] bytes, String fileName, MediaType type) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(type);
    headers.setContentLength(bytes.length);
    headers.setContentDispositionFormData("attachment", fileName);
    return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
  }

  /** A converted upload, kept in memory. */
  private static class CsvFile implements MultipartFile {

    private final String name;
    private final String originalFilename;
    private final byte[] content;

    CsvFile(String name, String originalFilename, byte[] content) {
      this.name = name;
      this.originalFilename = originalFilename;
      this.content = content;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getOriginalFilename() {
      return originalFilename;
    }

    @Override
    public String getContentType() {
      return "text/csv";
    }

    @Override
    public boolean isEmpty() {
      return content.length == 0;
    }

    @Override
    public long getSize() {
      return content.length;
    }

    @Override
    public byte[] getBytes() {
      return content.clone();
    }

    @Override
    public InputStream getInputStream() {
      return new ByteArrayInputStream(content);
    }

    @Override
    public void transferTo(File dest) throws IOException {
      Files.write(dest.toPath(), content);
    }
  }
}
