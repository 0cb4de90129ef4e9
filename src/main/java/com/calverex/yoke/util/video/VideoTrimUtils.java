package com.calverex.yoke.util.video;

import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.BetterFragmenter;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.builder.Fragmenter;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts and joins MP4 files without re-encoding.
 */
public class VideoTrimUtils {

    /**
     * Writes to dst the part of src from startSec to endSec. The video must start on a key frame,
     * so the start moves back to the last sync sample at or before startSec; the end is cut at
     * endSec. For example, with key frames every 2 s, 3..7 keeps 2..7.
     *
     * @throws IOException when src cannot be read, dst cannot be written, or the span is empty
     */
    public static void TrimVideo(File src, String dst, int startSec, int endSec) throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        try {
            double start = startSec;
            double end = endSec;
            // The first track with sync samples (the video) decides where the cut can start.
            for (Track track : tracks) {
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples != null && syncSamples.length > 0) {
                    start = syncTimeAtOrBefore(track, start);
                    break;
                }
            }

            Movie result = new Movie();
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                long ticks = 0;
                int fromSample = -1;
                int toSample = durations.length;
                for (int i = 0; i < durations.length; i++) {
                    double time = ticks / timescale;
                    // The first sample is the last one starting at or before the start.
                    if (time <= start) {
                        fromSample = i;
                    }
                    // Samples starting at or after the end are left out.
                    if (time >= end) {
                        toSample = i;
                        break;
                    }
                    ticks += durations[i];
                }
                if (fromSample < 0) {
                    fromSample = 0;
                }
                if (fromSample < toSample) {
                    result.addTrack(new CroppedTrack(track, fromSample, toSample));
                }
            }
            if (result.getTracks().isEmpty()) {
                throw new IOException("nothing between " + startSec + " s and " + endSec + " s in " + src);
            }
            writeMovie(result, dst);
        } finally {
            closeAll(tracks);
        }
    }

    /**
     * Joins the MP4 files in parts, in order, into dst: their video tracks into one video track
     * and their audio tracks into one audio track. The parts must share their encoding, as the
     * segments of one recording do.
     *
     * @throws IOException when a part cannot be read, the parts do not match, or dst cannot be
     *                     written
     */
    public static void appendVideo(Context context, String dst, String[] parts) throws IOException {
        List<Track> allTracks = new ArrayList<>();
        List<Track> videoTracks = new ArrayList<>();
        List<Track> audioTracks = new ArrayList<>();
        try {
            for (String part : parts) {
                Movie movie = MovieCreator.build(part);
                for (Track track : movie.getTracks()) {
                    allTracks.add(track);
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
            }
            Movie result = new Movie();
            if (!videoTracks.isEmpty()) {
                result.addTrack(appendTracks(videoTracks));
            }
            if (!audioTracks.isEmpty()) {
                result.addTrack(appendTracks(audioTracks));
            }
            if (result.getTracks().isEmpty()) {
                throw new IOException("no audio or video track to join");
            }
            writeMovie(result, dst);
        } finally {
            closeAll(allTracks);
        }
    }

    /**
     * Joins the tracks under the first one's sample description. The parts of one recording share
     * their codec setup, but per-file values such as the btrt (bitrate) box differ, and AppendTrack's
     * merge of descriptions that differ drops their avcC and esds boxes.
     */
    private static Track appendTracks(final List<Track> tracks) throws IOException {
        return new AppendTrack(tracks.toArray(new Track[tracks.size()])) {
            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                return tracks.get(0).getSampleDescriptionBox();
            }
        };
    }

    /**
     * Time in seconds of the last sync sample of the track that starts at or before the given
     * time; the first sync sample when none does.
     */
    private static double syncTimeAtOrBefore(Track track, double time) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double result = -1;
        long ticks = 0;
        int syncIndex = 0;
        // Sync sample numbers count from 1.
        for (int i = 0; i < durations.length && syncIndex < syncSamples.length; i++) {
            if (syncSamples[syncIndex] == i + 1) {
                double sampleTime = ticks / timescale;
                if (sampleTime > time) {
                    break;
                }
                result = sampleTime;
                syncIndex++;
            }
            ticks += durations[i];
        }
        if (result < 0) {
            // Sum the durations up to the first sync sample.
            ticks = 0;
            for (int i = 0; i < syncSamples[0] - 1 && i < durations.length; i++) {
                ticks += durations[i];
            }
            result = ticks / timescale;
        }
        return result;
    }

    private static void writeMovie(Movie movie, String dst) throws IOException {
        DefaultMp4Builder builder = new DefaultMp4Builder();
        builder.setFragmenter(new FromFirstSampleFragmenter());
        Container container = builder.build(movie);
        // dst may be an input whose samples are read while writing: write beside it, then move.
        File written = new File(dst + ".part");
        FileOutputStream out = new FileOutputStream(written);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
        if (!written.renameTo(new File(dst))) {
            throw new IOException("cannot move " + written + " to " + dst);
        }
    }

    private static void closeAll(List<? extends Closeable> items) {
        for (Closeable item : items) {
            try {
                item.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The builder's default chunking (BetterFragmenter, 2 s) returns no chunk at all for a video
     * track with a single key frame that lasts 1 s or less, which leaves such a track without
     * data. This one uses the same chunks but always starts a chunk at the first sample.
     */
    private static class FromFirstSampleFragmenter implements Fragmenter {
        private final Fragmenter fragmenter = new BetterFragmenter(2);

        @Override
        public long[] sampleNumbers(Track track) {
            long[] numbers = fragmenter.sampleNumbers(track);
            if (numbers.length > 0 && numbers[0] == 1) {
                return numbers;
            }
            long[] fixed = new long[numbers.length + 1];
            fixed[0] = 1;
            System.arraycopy(numbers, 0, fixed, 1, numbers.length);
            return fixed;
        }
    }
}
