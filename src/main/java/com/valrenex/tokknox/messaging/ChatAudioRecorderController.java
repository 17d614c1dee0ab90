/*
 * Chat audio recorder controller that records into a file chosen by the caller and keeps it
 * afterwards. setOutputFileLocation must be called before preparing, because willPrepare hands
 * that file to setOutputFile before the base preparation runs.
 */
package com.valrenex.tokknox.messaging;

import com.valrenex.tokknox.media.AudioRecorderController;

import java.io.File;
import java.io.IOException;

public class ChatAudioRecorderController extends AudioRecorderController {
    private File mOutputFileLocation;


    @Override
    public void willPrepare() throws IllegalStateException, IOException {
        setOutputFile(getOutputFileLocation());
        super.willPrepare();
    }

    @Override
    protected boolean shouldDeleteOutputFileOnEnd() {
        return false;
    }

    public File getOutputFileLocation() {
        return mOutputFileLocation;
    }

    public void setOutputFileLocation(File outputFileLocation) {
        mOutputFileLocation = outputFileLocation;
    }
}
