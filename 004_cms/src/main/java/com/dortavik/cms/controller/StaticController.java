/*
 * Streams a CSV file from /tmp back to the client after checking that the resolved path stays
 * inside /tmp and that the file exists; each failure is raised as a CMSException.
 */
package com.dortavik.cms.controller;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.cms.exceptions.CMSException;
import com.dortavik.finance.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/")
public class StaticController {

  private static final Logger log = LoggerFactory.getLogger(StaticController.class);

  @RequestMapping(value = "/static/importlog//{fileName}", method = RequestMethod.GET)
  public void getImportLogFile(
      @PathVariable("fileName") String fileName, HttpServletResponse response) {
    File baseDir = new File("/tmp");
    // .csv is always appended, so only files with that extension can be served.
    File file = new File(baseDir, fileName + ".csv");
    if (!isInsideDirectory(baseDir, file) || !file.exists()) {
      throw new CMSException(ResponseStatus.BAD_REQUEST.getErrorCode(), "File Not Found");
    }
    response.setContentType("application/csv");
    // The header carries the name as given, without the .csv suffix.
    response.addHeader("Attachment-File-Name", fileName);
    // The whole file is read into memory before writing; try-with-resources closes the stream even
    // when the write fails.
    try (FileInputStream fis = new FileInputStream(file)){
      byte[] fileData = FileUtils.toByteArray(fis);
      response.getOutputStream().write(fileData);
      response.flushBuffer();
    } catch (Exception exception) {
      log.error("Exception in writing file data to response. Error - ", exception);
      throw new CMSException(ResponseStatus.INTERNAL_ERROR.getErrorCode(), "Something went wrong!");
    }
  }

  /**
   * Compares canonical paths, so .. and symlinks are resolved first; with base /tmp the prefix is
   * /tmp/, so /tmp/a.csv passes while /tmpx/a.csv or a name resolving to /x.csv fails. An
   * IOException while resolving counts as outside.
   */
  private static boolean isInsideDirectory(File baseDir, File file) {
    try {
      String basePath = baseDir.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return file.getCanonicalPath().startsWith(prefix);
    } catch (IOException exception) {
      return false;
    }
  }
}
