package com.calverex.yoke;

import com.calverex.yoke.util.video.VideoTrimUtils;
import com.coremedia.iso.boxes.Box;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Cuts and joins the real sample (4 s, video and audio, a key frame every second). */
public class VideoTrimUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static File sample() {
        return new File(VideoTrimUtilsTest.class.getResource("/sample.mp4").getFile());
    }

    /** Asserts that every track of the file lasts about the given seconds (AAC frames run a little over). */
    static void assertLength(double seconds, String path) throws IOException {
        Movie movie = MovieCreator.build(path);
        assertEquals(2, movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            double length = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            assertEquals(track.getHandler() + " of " + path, seconds, length, 0.3);
        }
    }

    @Test
    public void trimKeepsTheSpanAndAppendJoinsTheParts() throws IOException {
        // A single key frame of one second: its track must still get its data.
        String head = folder.getRoot() + "/head.mp4";
        VideoTrimUtils.TrimVideo(sample(), head, 0, 1);
        assertLength(1, head);
        String middle = folder.getRoot() + "/middle.mp4";
        VideoTrimUtils.TrimVideo(sample(), middle, 1, 3);
        assertLength(2, middle);

        String joined = folder.getRoot() + "/joined.mp4";
        VideoTrimUtils.appendVideo(null, joined, new String[]{head, middle});
        assertLength(3, joined);
    }

    /** Three 2 s segments of one recording whose btrt (bitrate) boxes differ, as recorders write them. */
    @Test
    public void appendKeepsTheCodecSetupWhenTheBitrateBoxesDiffer() throws IOException {
        String[] parts = new String[3];
        for (int i = 0; i < 3; i++) {
            parts[i] = getClass().getResource("/segment" + (i + 1) + ".mp4").getFile();
        }
        String joined = folder.getRoot() + "/joined.mp4";
        VideoTrimUtils.appendVideo(null, joined, parts);
        assertLength(6, joined);
        for (Track track : MovieCreator.build(joined).getTracks()) {
            Class<? extends Box> setup = "vide".equals(track.getHandler()) ? AvcConfigurationBox.class : ESDescriptorBox.class;
            assertFalse(track.getHandler(), track.getSampleDescriptionBox().getSampleEntry().getBoxes(setup).isEmpty());
        }
    }
}
