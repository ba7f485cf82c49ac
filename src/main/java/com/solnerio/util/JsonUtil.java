/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper. The mapper is
 * set up once to skip JSON fields the target class lacks instead of failing. Both methods report
 * failures to CrashReport and LogUtil and return null rather than throwing.
 */
package com.solnerio.util;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solnerio.CrashReport;

import java.io.IOException;

public class JsonUtil {

  private static ObjectMapper mapper = new ObjectMapper();

  static {
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Returns null when serialization fails.
   */
  public static String toJson(Object object) {
    String json = null;
    try {
      json = mapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);
    }
    return json;
  }

  /**
   * A null or empty string returns null without calling the mapper. Parse, mapping and other IO
   * errors also return null.
   */
  public static <T> T parseFromJson(String jsonString, Class<T> valueType) {
    T model = null;
    if(!TextUtils.isEmpty(jsonString)) {
      try {
        model = mapper.readValue(jsonString, valueType);
      } catch (JsonParseException e) {
        CrashReport.logHandledException(e);
        LogUtil.printStackTrace(e);
      } catch (JsonMappingException e) {
        CrashReport.logHandledException(e);
        LogUtil.printStackTrace(e);
      } catch (IOException e) {
        CrashReport.logHandledException(e);
        LogUtil.printStackTrace(e);
      }
    }

    return model;
  }

}
