/*
 * Converts an MP4 audio container into a raw stream of AAC frames, each with an ADTS header, and
 * can wrap such a stream back into an MP4 file. The converter finds the mdat, tkhd, stsz and esds
 * boxes by path. It takes the sampling frequency and channel count from esds and the per-sample
 * sizes from stsz. It then copies each sample out of mdat in stsz order, writing a 7-byte header
 * before each one. A separate helper reads the track duration from tkhd.
 */
package com.valrenex.tokknox.media;

import android.annotation.SuppressLint;
import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BitWriterBuffer;
import com.googlecode.mp4parser.util.Path;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * IsoFileHelper class
 *   - Helpers used to transform an ISO file blob into a track (list of ordered samples)
 */
@SuppressLint("UseSparseArrays")
public class IsoFileHelper
{
    ///
    /// Constants
    ///

    /** Header size in bytes without "protection bit" being used */
    final static int AAC_SEGMENT_HEADER_SIZE = 7;

    /**
     * Twelve set bits, written first in every header so a decoder can find frame starts.
     */
    final static Integer SYNCH_WORD = Integer.parseInt("fff", 16);
    final static Integer ID = 1;
    final static Integer LAYER = 0;
    final static Integer PROTECTION_ABSENT = 1;
    /**
     * ADTS stores profile as object type minus one, so 1 marks AAC LC.
     */
    final static Integer PROFILE = 1;
    final static Integer ZERO = 0;
    final static Integer ORIGINAL = 1;
    final static Integer HOME = 0;
    final static Integer EMPHASIS = 0;
    final static Integer BUFFER_FULLNESS = 0;
    // note: "Blocks" here signify frames. There are `no_blocks + 1` frames.
    final static Integer NO_BLOCKS = 0;

    ///
    /// Internal configuration
    ///

    final static Integer AUDIO_TYPE_AAC_LC = 2;
    /**
     * Built lazily on the first conversion and reused by every later call.
     */
    static HashMap<Integer, Integer> samplingFrequencyIndexMap = null;

    ///
    /// Methods
    ///

    ///////////////////////////////////////////////////////////
    /** Transform track to AAC file byte array */
    public static byte[] IsoFileToAACTrack(IsoFile isoFile)
    {
        // can be constructed statically
        if (samplingFrequencyIndexMap == null)
        {
            // Keys are rates in Hz and values are the 4-bit ADTS frequency indexes, for example
            // 44100 maps to 4.
            samplingFrequencyIndexMap = new HashMap<Integer, Integer>();
            samplingFrequencyIndexMap.put(96000, 0);
            samplingFrequencyIndexMap.put(88200, 1);
            samplingFrequencyIndexMap.put(64000, 2);
            samplingFrequencyIndexMap.put(48000, 3);
            samplingFrequencyIndexMap.put(44100, 4);
            samplingFrequencyIndexMap.put(32000, 5);
            samplingFrequencyIndexMap.put(24000, 6);
            samplingFrequencyIndexMap.put(22050, 7);
            samplingFrequencyIndexMap.put(16000, 8);
            samplingFrequencyIndexMap.put(12000, 9);
            samplingFrequencyIndexMap.put(11025, 10);
            samplingFrequencyIndexMap.put(8000 , 11);
        }

        // Any box missing from its path, or a rate absent from the map, ends in a
        // NullPointerException caught below.
        try
        {
            // Parse MDAT box
            MediaDataBox mdatBox = (MediaDataBox)Path.getPath(isoFile, "/mdat");

            // Parse TKHD box (fails with NullPointerException if the track header is missing)
            TrackHeaderBox tkhdBox= (TrackHeaderBox)Path.getPath(isoFile, "/moov/trak/tkhd");
            tkhdBox.getLayer();

            // Parse STSZ box
            SampleSizeBox stszBox = (SampleSizeBox)Path.getPath(isoFile, "moov/trak/mdia/minf/stbl/stsz");
            long [] sampleSizes = stszBox.getSampleSizes();

            // Parse ESDS box
            ESDescriptorBox esdsBox = (ESDescriptorBox)Path.getPath(isoFile, "moov/trak/mdia/minf/stbl/stsd/mp4a/esds");

            int samplingFrequency = esdsBox.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getSamplingFrequency();
            // Unboxing a null lookup for an unlisted rate such as 7350 throws here.
            int samplingFrequencyIndex = samplingFrequencyIndexMap.get(samplingFrequency);
            System.out.println("sampleRate:" + samplingFrequencyIndex);

            int channel = esdsBox.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getChannelConfiguration();

            // Get MDAT box size
            long size = mdatBox.getSize();

            // Get MDAT box
            java.nio.ByteBuffer byteBuffer = mdatBox.getContent(0, (int)size - 8);

            // Compute the size of the output file
            int fileSize = 0;
            // Each frame needs its payload plus 7 header bytes, so sizes {100, 200} give 107 + 207
            // = 314 bytes.
            for (long sampleSize : sampleSizes)
                fileSize += (sampleSize + AAC_SEGMENT_HEADER_SIZE);

            // Allocate the output file
            byte[] aacByteArray = new byte[fileSize];

            // Add all segments
            int offset = 0;
            for (long sampleSize : sampleSizes)
            {
                // Restricts writes to this frame's 7 header bytes; the 14 fields below add up to
                // exactly 56 bits.
                java.nio.ByteBuffer headerBuffer = java.nio.ByteBuffer.wrap(aacByteArray, offset, AAC_SEGMENT_HEADER_SIZE);
                BitWriterBuffer bitWriterBuffer = new BitWriterBuffer(headerBuffer);
                bitWriterBuffer.writeBits(SYNCH_WORD, 12);
                bitWriterBuffer.writeBits(ID, 1);
                bitWriterBuffer.writeBits(LAYER, 2);
                bitWriterBuffer.writeBits(PROTECTION_ABSENT, 1);

                bitWriterBuffer.writeBits(PROFILE, 2);
                bitWriterBuffer.writeBits(samplingFrequencyIndex, 4);
                bitWriterBuffer.writeBits(ZERO, 1);
                bitWriterBuffer.writeBits(channel, 3);
                bitWriterBuffer.writeBits(ORIGINAL, 1);
                bitWriterBuffer.writeBits(HOME, 1);
                bitWriterBuffer.writeBits(EMPHASIS, 2);
                // The length field counts the header too, so a 371-byte sample is stored as 378,
                // and 13 bits cap a frame at 8191 bytes.
                bitWriterBuffer.writeBits((int)(sampleSize + AAC_SEGMENT_HEADER_SIZE), 13);
                bitWriterBuffer.writeBits(BUFFER_FULLNESS, 11);
                bitWriterBuffer.writeBits(NO_BLOCKS, 2);

                // Relative get advances the mdat buffer, so samples are assumed to lie back to
                // back in stsz order.
                byteBuffer.get(aacByteArray, offset + AAC_SEGMENT_HEADER_SIZE, (int)sampleSize);

                // Moves past both header and payload so the next header starts right after this
                // frame.
                offset += (sampleSize + AAC_SEGMENT_HEADER_SIZE);
            }

            return aacByteArray;
        }
        catch (NullPointerException e)
        {
            // Callers get null instead of an exception when the input cannot be converted.
            return null;
        }
    }

    ///////////////////////////////////////////////////////////
    /** Get IsoFile Metadata */
    public static long getTrackDurationMs(IsoFile isoFile)
    {
        // Stays 0 when the file has no track header.
        long duration = 0;
        TrackHeaderBox tkhdBox = (TrackHeaderBox)Path.getPath(isoFile, "/moov/trak/tkhd");
        if (tkhdBox == null)
        {
            Log.v("rapntok", "Cannot find track header");
        } else
        {
            // Returns the raw tkhd duration value without any unit conversion.
            duration = tkhdBox.getDuration();
        }
        return duration;
    }

    ///////////////////////////////////////////////////////////
    /** Wrap AAC track into MP4 file */
    public static void wrapInMP4(byte[] aacByteArray, String outputFileName) throws IOException
    {
        // Runtime failures from parsing or building are rethrown as IOException, so callers handle
        // only one checked type.
        try
        {
            // Get the array as an input stream
            ByteArrayInputStream bis = new ByteArrayInputStream(aacByteArray);

            // Construct the AAC file
            AACTrackImpl aacTrack = new AACTrackImpl(bis);

            // Construct an MP4 file
            Movie movie = new Movie();
            movie.addTrack(aacTrack);
            // Builds the whole MP4 box tree in memory before anything is written to disk.
            IsoFile out = new DefaultMp4Builder().build(movie);

            // Create the output file
            File outputFile = new File(outputFileName);

            FileOutputStream outputStream = new FileOutputStream(outputFile);
            // Writes the complete built container to the file through its channel.
            out.getBox(outputStream.getChannel());
            outputStream.close();

            // Set permissions
            outputFile.setReadable(true, false);
            // Passing false for ownerOnly grants the permission to all users, not only the owner.
            outputFile.setExecutable(true, false);
            outputFile.setReadable(true);
        }
        catch (RuntimeException e)
        {
            throw new IOException(e);
        }
    }
}
