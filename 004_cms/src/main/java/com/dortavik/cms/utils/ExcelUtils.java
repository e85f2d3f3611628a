/*
 * Converts uploaded .xlsx workbooks to CSV and reads sheets, header rows and row iterators from
 * them with Apache POI. convertExcelToCSV parses the workbook and writes each non-empty row of one
 * sheet as a UTF-8 CSV line to a file under Constants.LOG_FILE_PREFIX. It then reads that file
 * back into an in-memory MultipartFile. checkIfRowIsEmpty decides which rows are skipped, and
 * encodeValue applies CSV quoting. fetchHeaderRow and getRowIterator both get their sheet from
 * fetchExcelSheet, which opens the workbook, picks a sheet by index and closes the workbook before
 * the sheet reaches the caller.
 */
package com.dortavik.cms.utils;

import com.dortavik.finance.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

public class ExcelUtils {

  private static final Logger log = LoggerFactory.getLogger(ExcelUtils.class);
  private static final int DEFAULT_SHEET_NUMBER = 0;
  /**
   * Matches a double quote; encodeValue uses it both to detect quotes and to double them.
   */
  private static Pattern RXQUOTE = Pattern.compile("\"");

  public static MultipartFile convertExcelToCSV(MultipartFile file) throws Exception {
    return convertExcelToCSV(file, DEFAULT_SHEET_NUMBER);
  }

  public static synchronized MultipartFile convertExcelToCSV(MultipartFile file, int sheetNumber)
      throws Exception {

    Workbook wb = new XSSFWorkbook(file.getInputStream());
    // The path uses the form part name, not the original filename, so conversions of parts with
    // the same name share a file; the method is synchronized so they run one at a time.
    String csvFilePath = Constants.LOG_FILE_PREFIX + file.getName() + Constants.LOG_FILE_EXT;
    PrintStream out = null;
    try {

    FormulaEvaluator fe = wb.getCreationHelper().createFormulaEvaluator();
    DataFormatter formatter = new DataFormatter();

    FileOutputStream fos = new FileOutputStream(csvFilePath);
    out = new PrintStream(fos, true, "UTF-8");
    // These three bytes are the UTF-8 byte-order mark, written before any row so readers that look
    // for it decode the file as UTF-8.
    byte bom[] = new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
    out.write(bom);
    Sheet sheet = wb.getSheetAt(sheetNumber);

    // The first non-empty row counts as the header, and its cell count sets the width that later
    // rows are padded to. For example, if the header's getLastCellNum is 5 and a later row's is 3,
    // the row prints 2 commas in the cell loop and 2 more in the padding loop, giving 5 fields.
    // Rows wider than the header are not cut.
    Boolean headerRow = true;
    int totalColumns = 0;

    int lastRowNum = sheet.getLastRowNum();
    for (int rowIter = 0; rowIter <= lastRowNum; rowIter++) {
      Row row = sheet.getRow(rowIter);
      if (!checkIfRowIsEmpty(row)) {
        if (headerRow) {
          totalColumns = row.getLastCellNum();
        }
        boolean firstCell = true;
        int columnIter = 0;
        int lastColNum = row.getLastCellNum();
        for (; columnIter < lastColNum; columnIter++) {
          // Blank and missing cells both come back as null, so they print as an empty field
          // between commas.
          Cell cell = row.getCell(columnIter, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);

          if (!firstCell) {
            out.print(',');
          }
          if (cell != null) {
            // evaluateInCell computes the formula and stores the result in the cell in its place.
            if (fe != null) cell = fe.evaluateInCell(cell);
            String value = formatter.formatCellValue(cell);
            if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) value = "=" + value;

            out.print(encodeValue(value));
          }
          firstCell = false;
        }
        if (!headerRow) {
          for (; columnIter < totalColumns; columnIter++) {
            out.print(',');
          }
        }
        out.println();
        headerRow = false;
      }
    }
    } finally {
      if (out != null) out.close();
      wb.close();
    }

    // The stream was closed in the finally block, so every byte is flushed to disk before the file
    // is read back. The content type passed on is null.
    Path path = Paths.get(csvFilePath);
    // If reading the file back fails, the error is passed on to the caller.
    byte[] byteContent = Files.readAllBytes(path);
    return new MockMultipartFile(file.getName(), file.getOriginalFilename(), null, byteContent);
  }

  /**
   * A row counts as empty if it is null or has no cells. getLastCellNum is -1 or 0 in that case.
   * It also counts as empty if every cell in it is null, blank or whitespace only.
   */
  private static boolean checkIfRowIsEmpty(Row row) {
    if (row == null) return true;

    if (row.getLastCellNum() <= 0) return true;

    for (int cellNum = row.getFirstCellNum(); cellNum < row.getLastCellNum(); cellNum++) {
      Cell cell = row.getCell(cellNum);
      if (cell != null
          && cell.getCellType() != Cell.CELL_TYPE_BLANK
          && StringUtils.isNotBlank(cell.toString().trim())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Quotes a field when it holds a comma, quote, CR or LF, and doubles any inner quotes. Example:
   * a"b,c becomes a""b,c, then "a""b,c".
   */
  private static String encodeValue(String value) {
    boolean needQuotes = false;
    if (value.indexOf(',') != -1
        || value.indexOf('"') != -1
        || value.indexOf('\n') != -1
        || value.indexOf('\r') != -1) needQuotes = true;

    Matcher m = RXQUOTE.matcher(value);
    if (m.find()) needQuotes = true;

    value = m.replaceAll("\"\"");
    if (needQuotes) return "\"" + value + "\"";

    return value;
  }

  /**
   * Returns a raw iterator over the rows of sheet 0.
   */
  public static Iterator getRowIterator(MultipartFile file) throws Exception {
    Sheet sheet = fetchExcelSheet(file);
    if (sheet == null) {
      log.error("Could not fetch excel sheet from file = {}", file.getName());
      throw new Exception("Could not fetch excel sheet from file");
    }

    return sheet.iterator();
  }

  /**
   * Reads only the first row the sheet iterator yields. The cell iterator yields only existing
   * cells, so gaps are skipped. The LinkedHashSet keeps column order but drops duplicate header
   * texts.
   */
  public static Set<String> fetchHeaderRow(MultipartFile file) throws Exception {
    Sheet sheet = fetchExcelSheet(file);
    if (sheet == null) {
      log.error("Could not fetch excel sheet from file = {}", file.getName());
      throw new Exception("Could not fetch excel sheet from file");
    }

    Iterator<Row> rowIterator = sheet.iterator();
    Row row = null;
    try {
      // On a sheet with no rows, next() throws; the error is logged and rethrown as a plain
      // Exception.
      row = rowIterator.next();
    } catch (Exception e) {
      log.error("Header row not found in the excel sheet, file = {}", file.getName());
      throw new Exception("Header row not found in the excel sheet");
    }
    if (row == null) {
      log.error("Header row not found in the excel sheet, file = {}", file.getName());
      throw new Exception("Header row not found in the excel sheet");
    }

    DataFormatter formatter = new DataFormatter();
    Set<String> headers = new LinkedHashSet<>();
    Iterator<Cell> cellIterator = row.iterator();
    Cell cell = null;
    while (cellIterator.hasNext()) {
      cell = cellIterator.next();
      headers.add(formatter.formatCellValue(cell));
    }
    return headers;
  }

  public static Sheet fetchExcelSheet(MultipartFile file) throws Exception {
    return fetchExcelSheet(file, DEFAULT_SHEET_NUMBER);
  }

  /**
   * Errors from reading the stream, parsing, or an out-of-range index are replaced by a new
   * Exception without the original cause.
   */
  public static Sheet fetchExcelSheet(MultipartFile file, int sheetNumber) throws Exception {
    XSSFWorkbook workbook = null;
    try {
      workbook = new XSSFWorkbook(file.getInputStream());
      Sheet sheet = null;
    } catch (Exception e) {
      log.error("Error occurred in creating workbook");
      throw new Exception("Error occurred in creating workbook");
    }

    try {
      return workbook.getSheetAt(sheetNumber);
    } catch (Exception e) {
      log.error("Invalid sheet number = {}, for file = {}", sheetNumber, file.getName());
      throw new Exception("Invalid sheet number");
    } finally {
      workbook.close();
    }
  }
}
