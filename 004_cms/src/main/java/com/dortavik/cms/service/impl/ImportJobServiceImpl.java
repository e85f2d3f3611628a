/*
 * Serves import samples and logs and runs file imports into the CMS. Samples for the two route
 * import types are Excel files read from S3, while other types get a CSV header line built from
 * the cached ImportTemplate. An import creates an ImportLog and uploads the raw file to S3. It
 * then checks the template, converts Excel to CSV, verifies the required header columns and passes
 * every data row to the ImportHandler registered for the template's type. Rows that fail are
 * written to a temporary log file, which is uploaded when any row fails, and the ImportLog is
 * saved with counts and a status. Handlers live in a static map filled through registerHandler, so
 * registration must happen before imports run.
 */
package com.dortavik.cms.service.impl;

import com.amazonaws.services.s3.model.S3Object;
import com.google.common.base.Joiner;
import com.dortavik.cms.cache.ICacheFactory;
import com.dortavik.cms.constants.ImportStatus;
import com.dortavik.cms.constants.ImportType;
import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.entity.mongo.ImportLog;
import com.dortavik.cms.entity.mongo.ImportTemplate;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.cms.repository.mongo.ImportLogRepo;
import com.dortavik.cms.service.ImportHandler;
import com.dortavik.cms.service.ImportHandlerRegistry;
import com.dortavik.cms.service.ImportJobService;
import com.dortavik.cms.utils.ExcelUtils;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.LineParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.s3.IS3Service;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

@Service("importJobService")
public class ImportJobServiceImpl implements ImportJobService, ImportHandlerRegistry {

	private static final Logger log = LoggerFactory.getLogger(ImportJobServiceImpl.class);

	/**
	 * Used both to decode the uploaded CSV and to encode the temporary error log file.
	 */
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final String LOG_APPENDER = "-log-";
	private static final String HTTP_SCHEME_HOST_SEPERATOR = "://";

	/**
	 * getExt matches the extension exactly and case-sensitively, so "CSV", "xls", an empty or a
	 * null extension all throw FinanceException.
	 */
	private static enum SupportedExt {
		CSV("csv"),
		EXCEL("xlsx");

		SupportedExt(String fileFormat) {
			this.fileFormat = fileFormat;
		}

		private String fileFormat;

		public String getFileFormat() {
			return fileFormat;
		}

		public void setFileFormat(String fileFormat) {
			this.fileFormat = fileFormat;
		}

		public static SupportedExt getExt(String fileFormat) {
			for (SupportedExt ext : SupportedExt.values()) {
				if (ext.getFileFormat().equals(fileFormat))
					return ext;
			}
			throw new FinanceException("File format not supported!");
		}
	}

	/**
	 * Static and shared by all instances; one handler per ImportType, and a later registration for
	 * the same type replaces the earlier one.
	 */
	private static Map<ImportType, ImportHandler> importHandlers = new ConcurrentHashMap<>();

	@Autowired
	private ImportLogRepo importLogRepo;

	@Autowired
	private ICacheFactory cacheFactory;

	@Autowired
	private IS3Service s3Service;

	@Value("${finance.aws.bucket}")
	private String s3BucketName;

	@Value("${route.one.way.import-template.key}")
	private String routeOneWayFileKey;

	@Value("${route.round.trip.import-template.key}")
	private String routeRoundTripFileKey;

	@Value("${zoom.client.import-template.key}")
	private String zoomClientTemplateKey;

	@Override
	public synchronized void registerHandler(ImportType importType, ImportHandler importHandler) {
		importHandlers.put(importType, importHandler);
	}

	/**
	 * Buffers the whole S3 object in memory before writing it, and does not flush; getSampleCSV
	 * flushes afterwards.
	 */
	public void writeS3FileResponse(ImportType importType, HttpServletResponse response, String key) throws IOException {
		response.addHeader("Attachment-File-Name", importType.name().toLowerCase() + "." + SupportedExt.EXCEL.getFileFormat());
		response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		S3Object obj = s3Service.viewDocumentFromS3(s3BucketName, key);
		log.info("Content Type - {}", obj.getObjectMetadata().getContentType());
		response.getOutputStream().write(IOUtils.toByteArray(obj.getObjectContent()));
	}

	@Override
	@Deprecated
	public void getSampleCSV(ImportType importType, HttpServletResponse response) throws IOException {
		// Route types stream their stored Excel template; every other type gets a generated CSV
		// header, encoded with the platform default charset.
		switch (importType) {
		case CONTRACT_ROUTE_ONE_WAY:
			writeS3FileResponse(importType, response, routeOneWayFileKey);
			break;
		case CONTRACT_ROUTE_ROUND_TRIP:
			writeS3FileResponse(importType, response, routeRoundTripFileKey);
			break;
		default:
			response.addHeader("Attachment-File-Name", importType.name() + "." + SupportedExt.CSV.getFileFormat());
			response.setContentType("application/csv");
			StringBuilder builder = prepareCSV(importType);
			response.getOutputStream().write(builder.toString().getBytes());
		}
		response.flushBuffer();
	}

	@Override
	public ResponseEntity<byte[]> getSample(ImportType importType, HttpServletResponse response) throws IOException {
		byte[] bytes;
		String key;
		S3Object obj;
		switch (importType) {
		case CONTRACT_ROUTE_ONE_WAY:
			key = importType.name().toLowerCase() + "." + SupportedExt.EXCEL.getFileFormat();
			obj = s3Service.viewDocumentFromS3(s3BucketName, routeOneWayFileKey);
			bytes = IOUtils.toByteArray(obj.getObjectContent());
			return flushBytes(bytes, key);
		case CONTRACT_ROUTE_ROUND_TRIP:
			key = importType.name().toLowerCase() + "." + SupportedExt.EXCEL.getFileFormat();
			obj = s3Service.viewDocumentFromS3(s3BucketName, routeRoundTripFileKey);
			bytes = IOUtils.toByteArray(obj.getObjectContent());
			return flushBytes(bytes, key);
		default:
			key = importType.name().toLowerCase() + "." + SupportedExt.CSV.getFileFormat();
			StringBuilder builder = prepareCSV(importType);
			bytes = builder.toString().getBytes();
			return flushBytes(bytes, key);
		}
	}

	private ResponseEntity<byte[]> flushBytes(byte[] bytes, String key) {
		final HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		httpHeaders.setContentLength(bytes.length);
		// Produces a form-data Content-Disposition with the field name "attachment" and the given
		// key as the filename.
		httpHeaders.setContentDispositionFormData("attachment", key);
		return new ResponseEntity<byte[]>(bytes, httpHeaders, HttpStatus.OK);
	}

	@Override
	public StringBuilder prepareCSV(ImportType importType) {
		StringBuilder builder = new StringBuilder();
		ImportTemplate template = cacheFactory.getImportTemplate(importType);
		if (template == null)
			throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"Template [" + importType + "] does not exist.");
		for (ImportTemplate.ImportColumn column : template.getColumns()) {
			builder.append(column.getName()).append(column.isRequired() ? "*" : "").append(',');
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder;
	}

	@Override
	public ResponseEntity<byte[]> getImportLog(String key) {
		try {
			S3Object obj = s3Service.viewDocumentFromS3(s3BucketName, key);
			byte[] bytes = IOUtils.toByteArray(obj.getObjectContent());
			return flushBytes(bytes, key);
		} catch (Exception e) {
			log.error("Error occoured while fetching import log from s3. Error - {}", e);
			throw new CMSException("Error in fetching logs. Contact Support.");
		}
	}

	@Override
	public ImportLog executeImport(MultipartFile file, ImportType importType, String additionalParam) {
		ImportLog importLog = new ImportLog();
		importLog.setStatus(ImportStatus.CREATED);
		importLog.setImportType(importType);
		importLog.setFileName(file.getOriginalFilename() != null ? file.getOriginalFilename() : file.getName());
		importLog.setCreatedAt(new Date());
		importLog.setCreatedBy(UserContext.current().getUserId());

		try (InputStream is = file.getInputStream()) {
			// The S3 object is keyed by the multipart field name, not by the original file name.
			URL url = s3Service.uploadFile(s3BucketName, is, file.getName());
			importLog.setFileUrl(toUri(url));
		} catch (Exception e) {
			log.error("Failed to upload file to bucket. Error - {}", e);
			persistFailedImportLog(importLog, e.getMessage());
			return importLog;
		}

		ImportTemplate importTemplate = cacheFactory.getImportTemplate(importType);
		if (importTemplate == null) {
			persistFailedImportLog(importLog, "No template found for import!");
			throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "No template found for import!");
		}

		return validateAndParseFile(file, importLog, importTemplate, additionalParam);
	}

	private ImportLog validateAndParseFile(MultipartFile file, ImportLog importLog, ImportTemplate importTemplate, String additionalParam) {
		// The extension comes from the original file name, and an unsupported one throws before
		// anything else is done.
		SupportedExt ext = SupportedExt.getExt(FilenameUtils.getExtension(file.getOriginalFilename()));
		if (ext.equals(SupportedExt.EXCEL)) {
			try {
				// The multipart file is swapped for its CSV form, so header checks and row parsing
				// only ever read CSV.
				file = ExcelUtils.convertExcelToCSV(file);
			} catch (Exception e) {
				log.error("Error converting Excel to CSV. Error -> {}", e);
				persistFailedImportLog(importLog, e.getMessage());
				return importLog;
			}
		}

		Set<String> missingColumns = new HashSet<>();
		Set<String> headerColumns = parseHeaderColumns(file, importLog);
		for (ImportTemplate.ImportColumn importColumn : importTemplate.getColumns()) {
			// Template names and header tokens get the same removeNonWordChars and lower-case
			// treatment before comparing. Only required columns can be reported missing, and extra
			// header columns are ignored.
			final String headerName = StringUtils.removeNonWordChars(importColumn.getName()).toLowerCase();
			if (importColumn.isRequired() && !headerColumns.contains(headerName)) {
				missingColumns.add(importColumn.getName());
			}
		}

		// All missing required columns are reported in one message, and the FAILED log is saved
		// before the BAD_REQUEST is thrown.
		if (!CollectionUtils.isEmpty(missingColumns)) {
			final String errMessage = "Missing columns - " + Joiner.on(',').join(missingColumns);
			persistFailedImportLog(importLog, errMessage);
			throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), errMessage);
		}

		return doParseFile(file, importLog, importTemplate, additionalParam);
	}

	private ImportLog doParseFile(MultipartFile file, ImportLog importLog, ImportTemplate template, String additionalParam) {
		File logFile = new File(composeLogFileName(file));
		try (BufferedWriter logFileWriter = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(logFile), DEFAULT_CHARSET))) {
			// The upload is opened twice. One reader copies the header line to the top of the log
			// file, and the parser gets its own fresh stream from the start of the file.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(), DEFAULT_CHARSET));
					InputStream parserStream = file.getInputStream()) {
				logFileWriter.append(reader.readLine());
				DelimitedFileParser.RowIterator iterator = new DelimitedFileParser(parserStream, ',').parse();
				importLog = handleRows(iterator, importLog, template, logFileWriter, additionalParam);
			}
		} catch (IOException e) {
			String errMessage = "Error handling input/output stream for log file. Contact Support";
			log.error(errMessage + "IOError - {}", e);
			logFile.delete();
			throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), errMessage);
		} catch (Exception e) {
			String errMessage = "Error while handling rows of import! Contact Support";
			log.error(errMessage + "Error - {}", e);
			logFile.delete();
			throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), errMessage);
		}

		// The log is uploaded only when a row failed. The URL stays null when every row succeeded
		// or the upload failed, and the temporary file is deleted in both cases.
		String url = null;
		if (importLog.getFailedRowCount() != 0)
			url = uploadLogFile(logFile);
		logFile.delete();
		return persistImportLog(importLog, url, logFile.getName());
	}

	private ImportLog handleRows(DelimitedFileParser.RowIterator iterator, ImportLog importLog, ImportTemplate template,
								 BufferedWriter errFileWriter, String additionalParam) {
		// count is a running row number used only for logging; the success and failure tallies are
		// what gets persisted.
		int failedCount = 0, successCount = 0, count = 1;
		ImportHandler handler = importHandlers.get(template.getType());
		// preProcess runs once before the first row and postProcess once after the last. An
		// exception from either, or from the iterator, is not caught here and reaches doParseFile.
		handler.preProcess();
		while (iterator.hasNext()) {
			Row row = iterator.next();
			try {
				log.info("Importing entity {}", count++);
				handler.handleRow(row, template, additionalParam);
				successCount++;
			} catch (Exception e) {
				log.error("Exception in importing row {}. Error - {}", count, e);
				failedCount++;
				// The failed row is written back as CSV with the exception message appended as an
				// extra field. The newline goes first so the header copied earlier stays on the
				// first line.
				writeResult(errFileWriter, row, e.getMessage());
			}
			importLog.setFailedRowCount(failedCount);
			importLog.setSuccessRowCount(successCount);
		}
		handler.postProcess();
		return importLog;
	}

	/**
	 * Any failure reading or tokenizing the first line saves a FAILED log and becomes a
	 * BAD_REQUEST carrying the exception message.
	 */
	private Set<String> parseHeaderColumns(MultipartFile file, ImportLog importLog) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(), DEFAULT_CHARSET))) {
			String header = reader.readLine();
			String[] tokens = LineParser.parseTokens(header, ',');
			Set<String> columns = new HashSet<>();
			for (String token : tokens)
				columns.add(StringUtils.removeNonWordChars(token).toLowerCase());
			return columns;
		} catch (Exception e) {
			log.error("Error validating import file. Error - {}", e);
			persistFailedImportLog(importLog, e.getMessage());
			throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), e.getMessage());
		}
	}

	@Deprecated
	private String composeLogFileStaticServePath(final File file) {
		return file.getName();
	}

	/**
	 * Returns null instead of throwing, so a failed log upload still lets the import be saved.
	 */
	private String uploadLogFile(final File file) {
		try {
			URL url = s3Service.uploadFile(s3BucketName, file, file.getName());
			return toUri(url);
		} catch (Exception e) {
			log.error("Error in uploading log file. Error - {}", e);
			return null;
		}
	}

	private static String toUri(final URL url) {
		return url.getProtocol() + HTTP_SCHEME_HOST_SEPERATOR + url.getHost() + url.getPath();
	}

	private ImportLog persistImportLog(final ImportLog importLog, final String logFileUrl, final String logFileName) {
		// Any failed row marks the whole import FAILED. For example, 99 successes and 1 failure
		// give FAILED, and 0 failures give SUCCESS.
		importLog.setStatus(importLog.getFailedRowCount() == 0 ? ImportStatus.SUCCESS : ImportStatus.FAILED);
		importLog.setLogFileUrl(logFileUrl);
		importLog.setLogFileName(logFileName);
		return importLogRepo.save(importLog);
	}

	private String composeLogFileName(MultipartFile file) {
		// The nanoTime suffix keeps temporary names apart when uploads share a field name; for
		// example "file" becomes "/tmp/file-log-<nanos>.csv".
		return "/tmp/" + file.getName() + LOG_APPENDER + System.nanoTime() + ".csv";
	}

	/**
	 * The ImportLog is changed in place, and the entity returned by save is discarded, so callers
	 * keep using the instance they passed in.
	 */
	private void persistFailedImportLog(ImportLog importLog, String errMessage) {
		importLog.setStatus(ImportStatus.FAILED);
		importLog.setErrorMessage(errMessage);
		importLogRepo.save(importLog);
	}

	/**
	 * Write failures are only logged, so a broken log file never stops the row loop.
	 */
	private void writeResult(BufferedWriter writer, Row row, String errMessage) {
		StringBuilder builder = new StringBuilder();
		builder.append(row.toCSV()).append(row.getDelimiter()).append(errMessage);
		try {
			writer.newLine();
			writer.append(builder);
		} catch (Exception e) {
			log.warn("Error in writing error log to file. This won't affect the successful imports..");
		}
	}
}
