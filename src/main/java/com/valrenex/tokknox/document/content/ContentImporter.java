package com.valrenex.tokknox.document.content;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.messaging.model.Attachment;

import java.io.IOException;

/**
 * 
 * Content importer
 * 
 */
public interface ContentImporter {

  /**
   * Imports the supplied content
   * 
   * @param source the source from which a {@link ContentProvider} provides the content
   * @return one or more item information generated from the supplied source
   */
  @Nullable
  Attachment.Info[] importFrom(@NonNull Uri source) throws IOException;
}
