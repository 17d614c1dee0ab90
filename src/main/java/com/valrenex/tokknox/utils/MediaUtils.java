/*
 * Builds an ACTION_GET_CONTENT intent that asks the user to pick openable content, configured
 * through a fluent builder whose setters each store one option and return the builder, so calls
 * can be chained before build() reads all options at once.
 */
package com.valrenex.tokknox.utils;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class MediaUtils {

    public static class MediaPickerIntentBuilder {

        private String mediaType;
        /**
         * Defaults to true, so unless setLocalOnly(false) is called the intent asks only for
         * content already on the device.
         */
        private boolean localOnly = true;
        private boolean multipleAllowed;
        private boolean wrapByChooser;
        private CharSequence chooserTitle;

        public MediaPickerIntentBuilder setMediaType(@Nullable String type) {
            this.mediaType = type;
            return this;
        }

        public MediaPickerIntentBuilder setLocalOnly(boolean localOnly) {
            this.localOnly = localOnly;
            return this;
        }

        public MediaPickerIntentBuilder setMultipleAllowed(boolean multipleAllowed) {
            this.multipleAllowed = multipleAllowed;
            return this;
        }

        public MediaPickerIntentBuilder setWrapByChooser(boolean wrapByChooser, @Nullable CharSequence title) {
            this.wrapByChooser = wrapByChooser;
            this.chooserTitle = title;
            return this;
        }

        public Intent build() {
            Intent mediaPickerIntent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType(StringUtils.isBlank(mediaType) ? "*/*" : mediaType + "/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, localOnly);
            // EXTRA_ALLOW_MULTIPLE exists only from API 18, so on older devices multipleAllowed
            // has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mediaPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multipleAllowed);
            }
            // Wrapping replaces the returned intent with a chooser; a null title is passed through
            // unchanged.
            if (wrapByChooser) {
                mediaPickerIntent = Intent.createChooser(mediaPickerIntent, chooserTitle);
            }
            return mediaPickerIntent;
        }
    }
}
