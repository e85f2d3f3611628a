// Stand-in for the maker's finance library: splits an object URL of the S3 service into bucket and key.
package com.dortavik.finance.utils;

import com.dortavik.finance.exceptions.FinanceException;
import com.dortavik.finance.service.s3.impl.S3ServiceImpl;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.data.util.Pair;

public final class DocumentUtils {

  private DocumentUtils() {
  }

  /**
   * file:/…/<bucket>/<key> (objects of S3ServiceImpl), s3://<bucket>/<key>,
   * http(s)://<bucket>.s3…/<key> or http(s)://host/<bucket>/<key>.
   */
  public static Pair<String, String> getDocumentBucketAndKey(String url) {
    try {
      URI uri = URI.create(url);
      String path;
      if ("file".equals(uri.getScheme())) {
        Path file = Paths.get(uri).normalize();
        path = S3ServiceImpl.localRoot().relativize(file).toString().replace('\\', '/');
      } else if ("s3".equals(uri.getScheme())) {
        path = uri.getHost() + uri.getPath();
      } else if (uri.getHost() != null && uri.getHost().contains(".s3")) {
        path = uri.getHost().substring(0, uri.getHost().indexOf(".s3")) + uri.getPath();
      } else {
        path = uri.getPath().replaceFirst("^/", "");
      }
      int slash = path.indexOf('/');
      if (slash <= 0 || slash == path.length() - 1 || path.startsWith("..")) {
        throw new FinanceException("Not an object URL: " + url);
      }
      return Pair.of(path.substring(0, slash), path.substring(slash + 1));
    } catch (IllegalArgumentException e) {
      throw new FinanceException("Not an object URL: " + url);
    }
  }
}
