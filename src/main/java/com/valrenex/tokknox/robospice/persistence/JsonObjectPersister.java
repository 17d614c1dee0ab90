/*
 * Stores cached objects as UTF-8 JSON files through Gson within RoboSpice's file cache. Reads load
 * the file into a string and pass it to deserializeData. Writes go through saveData, either on the
 * calling thread or on a new thread when async saving is enabled. Subclasses can override
 * deserializeData and saveData to change the format.
 */
package com.valrenex.tokknox.robospice.persistence;

import android.app.Application;

import com.google.gson.Gson;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.valrenex.tokknox.gson.GsonFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import roboguice.util.temp.Ln;

/**
 * A generic object persister that uses Gson for parsing.
 *
 * @param <T> the managed persisted class
 */
public class JsonObjectPersister<T> extends InFileObjectPersister<T> {

  private final Gson gson = GsonFactory.obtain();

  /**
   * cacheFolder may be null, as the two-argument constructor passes, which leaves the folder
   * choice to the superclass.
   */
  public JsonObjectPersister(final Application application, final Class<T> clazz, final File cacheFolder)
      throws CacheCreationException {
    super(application, clazz, cacheFolder);
  }

  public JsonObjectPersister(final Application application, final Class<T> clazz) throws CacheCreationException {
    this(application, clazz, null);
  }

  @Override
  public boolean canHandleClass(final Class<?> clazz) {
    // Matches subclasses as well: a persister for ApiResponse also accepts any subclass of
    // ApiResponse.
    return getHandledClass().isAssignableFrom(clazz);
  }

  @Override
  protected T readCacheDataFromFile(final File file) throws CacheLoadingException {
    T result = null;
    try {
      String resultJson;
      // The interned path string is one lock object per path in this process, so concurrent reads
      // of the same file take turns.
      synchronized (file.getAbsolutePath().intern()) {
        resultJson = FileUtils.readFileToString(file, "UTF-8");
      }
      // An empty file is reported as a loading error rather than being turned into a null result.
      if (StringUtils.isEmpty(resultJson)) {
        throw new CacheLoadingException("Unable to restore cache content : cache file is empty");
      }

      result = deserializeData(resultJson);
    } catch (FileNotFoundException e) {
      // A missing file is a cache miss: null is returned instead of an exception.
      result = null;
      Ln.w("file " + file.getAbsolutePath() + " does not exists", e);
    } catch (CacheLoadingException e) {
      // Rethrown as is, so the empty-file error is not wrapped a second time by the generic catch
      // below.
      throw e;
    } catch (Exception e) {
      throw new CacheLoadingException(e);
    }
    return result;
  }

  @Override
  public T saveDataToCacheAndReturnData(final T data, final Object cacheKey) throws CacheSavingException {
    try {
      if (isAsyncSaveEnabled()) {
        // In async mode the data is returned before it is written, and a write error is only
        // logged and never reaches the caller.
        final Thread t = new Thread() {
          @Override
          public void run() {
            try {
              saveData(data, cacheKey);
            } catch (IOException | CacheSavingException e) {
              Ln.e(e, "An error occured on saving request " + cacheKey + " data asynchronously");
            }
          }
        };
        t.start();
      } else {
        saveData(data, cacheKey);
      }
      return data;
    } catch (CacheSavingException e) {
      throw e;
    } catch (Exception e) {
      throw new CacheSavingException(e);
    }
  }

  protected T deserializeData(final String json) throws CacheLoadingException {
    return gson.fromJson(json, getHandledClass());
  }

  protected void saveData(final T data, final Object cacheKey) throws IOException, CacheSavingException {
    final String resultJson = gson.toJson(data);
    if (StringUtils.isEmpty(resultJson)) {
      throw new CacheSavingException("Data was null and could not be serialized in json");
    }
    // Writes to the file getCacheFile gives for this key, replacing any earlier entry under the
    // same key.
    FileUtils.writeStringToFile(getCacheFile(cacheKey), resultJson, "UTF-8");
  }
}
