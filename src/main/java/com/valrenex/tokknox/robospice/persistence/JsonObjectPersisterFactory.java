/*
 * Makes RoboSpice's file cache use a JsonObjectPersister for each class it handles, so cached
 * results are stored as Gson JSON. The constructors only pass the application, an optional list of
 * handled classes and an optional cache folder on to the superclass.
 */
package com.valrenex.tokknox.robospice.persistence;

import android.app.Application;

import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;
import com.octo.android.robospice.persistence.file.InFileObjectPersisterFactory;

import java.io.File;
import java.util.List;

public class JsonObjectPersisterFactory extends InFileObjectPersisterFactory {

  public JsonObjectPersisterFactory(final Application application) throws CacheCreationException {
    super(application);
  }

  public JsonObjectPersisterFactory(final Application application, final File cacheFolder) throws CacheCreationException {
    super(application, cacheFolder);
  }

  public JsonObjectPersisterFactory(final Application application, final List<Class<?>> listHandledClasses, final File cacheFolder)
      throws CacheCreationException {
    super(application, listHandledClasses, cacheFolder);
  }

  public JsonObjectPersisterFactory(final Application application, final List<Class<?>> listHandledClasses) throws CacheCreationException {
    super(application, listHandledClasses);
  }

  @Override
  public <T> InFileObjectPersister<T> createInFileObjectPersister(final Class<T> clazz, final File cacheFolder) throws CacheCreationException {
    // Called by the superclass when it needs a persister for a class; the cache folder passes
    // through unchanged.
    return new JsonObjectPersister<>(getApplication(), clazz, cacheFolder);
  }
}
