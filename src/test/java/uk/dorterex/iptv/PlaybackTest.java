/*
 * Plays a two-second MKV through Bridge on the real ExoPlayer and checks the scripts the activity
 * sends the page: __exoEvent states, __exoTime position and duration, __z4kFrozen and toasts. Each
 * test gets a fresh phone activity from start, and all pulls one regex group out of every recorded
 * script, in order. Some tests serve the file over local HTTP, register an AAC decoder in the
 * shadow codec list, or read DefaultLoadControl fields by reflection.
 */
package uk.dorterex.iptv;

import static org.junit.Assert.*;

import android.media.MediaFormat;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/** Playback, time, freeze, pause, stop, seek, volume, tracks and buffer through the bridge that MainActivity registers, on the real ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.Page.class)
public class PlaybackTest {
    /**
     * The relative path resolves against the working directory, so the tests run from the project
     * root; the file's duration is 2128 ms, used below.
     */
    static final File MEDIA = new File("src/test/resources/media.mkv"); // 2 s, AAC eng/por, SRT eng/por
    static final String URL = "file://" + MEDIA.getAbsolutePath();
    /**
     * Set by start before every test.
     */
    MainActivity a; MainActivity.Bridge b; Launch.Page page;

    @Before public void start() {
        MediaCodecUtil.clearDecoderInfoCache(); // ExoPlayer caches the decoders an earlier test gave
        a = Launch.start(false).get(); b = Launch.bridge(a); page = Launch.page(a);
    }
    ExoPlayer player() { return Launch.player(a); }
    /**
     * Collects group 1 of the first match in each script, in the order the scripts arrived;
     * scripts without a match are skipped, and the regex must have a group.
     */
    List<String> all(String regex) {
        List<String> r = new ArrayList<>(); Pattern p = Pattern.compile(regex);
        for (String s : page.scripts) { Matcher m = p.matcher(s); if (m.find()) r.add(m.group(1)); }
        return r;
    }
    /** A device's AAC decoder, as a stand-in that takes input and gives no output. */
    static void aacDecoder() {
        // The MIME type ExoPlayer asks for when it looks up an AAC decoder.
        MediaFormat f = new MediaFormat(); f.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).build()).build());
        // With 1024-byte buffers, process moves the input position to its limit and writes
        // nothing, so every input buffer is consumed and no samples come out.
        ShadowMediaCodec.addDecoder("test.aac.decoder", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { in.position(in.limit()); }
        }));
    }

    @Test public void playsToTheEndWithTime() throws Exception {
        Launch.pass(3000);
        // Three seconds before any play must bring no time report.
        assertTrue("no time while the duration is unknown", all("__exoTime\\((.*)\\)").isEmpty());
        b.play(URL, "t");
        assertTrue(Launch.await(page, "'ended'"));
        Launch.pass(1000);
        List<String> ev = all("__exoEvent\\('(\\w+)'\\)");
        // The first event is buffering, and the last two are ready then ended.
        assertEquals("buffering", ev.get(0)); assertEquals("ready", ev.get(ev.size() - 2)); assertEquals("ended", ev.get(ev.size() - 1));
        // Matches only reports whose duration is 2128 ms, the file's length, and requires the
        // position to grow from the first report to the last.
        List<String> t = all("__exoTime\\((\\d+),2128\\)");
        assertTrue(t.size() >= 2 && Long.parseLong(t.get(0)) < Long.parseLong(t.get(t.size() - 1)));
        // A normal run to the end must never raise the frozen warning.
        assertTrue(all("(__z4kFrozen)").isEmpty());
    }

    @Test public void playsOverHttp() throws Exception {
        HttpServer s = Launch.serve(MEDIA);
        try {
            String base = "http://127.0.0.1:" + s.getAddress().getPort();
            b.play(base + "/media.mkv", "t");
            assertTrue(Launch.await(page, "'ended'"));
            // The server answers 404 for any other path, which must reach the page as an error
            // event.
            b.play(base + "/none.mkv", "t");
            assertTrue(Launch.await(page, "'error'"));
        } finally { s.stop(0); }
    }

    @Test public void warnsWhenFrozen() throws Exception {
        b.play(URL, "t");
        assertTrue(Launch.await(page, "'ready'"));
        player().setPlaybackParameters(new PlaybackParameters(0.001f)); // a stall: ready and playing, the position moves about 1 ms a second
        assertTrue(Launch.await(page, "__z4kFrozen()"));
    }

    @Test public void pausesStopsAndSeeks() throws Exception {
        b.play(URL, "t");
        assertTrue(Launch.await(page, "'ready'"));
        // toggle returns true when it pauses and false when it resumes.
        assertTrue(b.toggle()); assertFalse(player().getPlayWhenReady());
        // seekBy is in seconds and clamps at 0. From 0, +10 s would be 10000 ms but stops at 2128
        // − 1000 = 1128, one second before the end.
        b.seekBy(-5); assertEquals(0, player().getCurrentPosition());
        b.seekBy(10); assertEquals(2128 - 1000, player().getCurrentPosition());
        b.seekTo(500); assertEquals(500, player().getCurrentPosition());
        // seekTo is in milliseconds, and a negative target clamps to 0.
        b.seekTo(-5); assertEquals(0, player().getCurrentPosition());
        assertFalse(b.toggle()); assertTrue(player().getPlayWhenReady());
        b.stop();
        // stop removes the media item and returns the player to IDLE.
        assertEquals(0, player().getMediaItemCount()); assertEquals(Player.STATE_IDLE, player().getPlaybackState());
    }

    @Test public void volumeIsClampedAndKept() {
        // setVol takes a fraction, clamps it to 0..1 and returns a percentage: 1.5 gives 100, −1
        // gives 0, 0.25 gives 25.
        assertEquals(100, b.setVol(1.5f)); assertEquals(0, b.setVol(-1f)); assertEquals(25, b.setVol(0.25f));
        // These limits differ from the first set, so the player is rebuilt, and the 0.25 volume
        // must carry over to the new one.
        b.setBuffer(15000, 50000, 1000, 2000);
        assertEquals(0.25f, player().getVolume(), 0f);
    }

    @Test public void cyclesAudioAndSubtitles() throws Exception {
        // With nothing playing there are no tracks, so each call only toasts that there is nothing
        // to switch to.
        b.cycleAudio(); b.toggleSub();
        assertTrue(page.scripts.contains("window.z4kToast&&z4kToast('Só há uma faixa de áudio')"));
        assertTrue(page.scripts.contains("window.z4kToast&&z4kToast('Sem legendas disponíveis')"));
        aacDecoder();
        b.play(URL, "t");
        assertTrue(Launch.await(page, "'ready'"));
        // Audio cycles pt then en; subtitles cycle en, pt, then off.
        b.cycleAudio(); b.cycleAudio(); b.toggleSub(); b.toggleSub(); b.toggleSub();
        // subList(2, 7) skips the two toasts from before play.
        assertEquals(Arrays.asList("🎙️ Áudio: pt", "🎙️ Áudio: en", "💬 Legenda: en", "💬 Legenda: pt", "Legenda desligada"), all("z4kToast\\('(.*)'\\)").subList(2, 7));
    }

    @Test public void setBufferRebuildsOnlyOnNewLimits() throws Exception {
        b.play(URL, "t");
        // Waits until a reported position starts with the digit 1, so playback has moved off zero
        // before the rebuild.
        assertTrue(Launch.await(page, "__exoTime(1"));
        ExoPlayer old = player(); long pos = old.getCurrentPosition();
        // These limits keep the same player instance; only the different set at the next call
        // builds a new one.
        b.setBuffer(12000, 60000, 1000, 1000);
        assertSame(old, player());
        b.setBuffer(15000, 50000, 1000, 2000);
        assertNotSame(old, player());
        assertEquals(URL, player().getCurrentMediaItem().localConfiguration.uri.toString());
        // The new player resumes the same URI within 100 ms of the old position and keeps playing.
        assertEquals(pos, player().getCurrentPosition(), 100); assertTrue(player().getPlayWhenReady());
        assertEquals(700000L, loadControl(player(), "bufferForPlaybackUs")); assertEquals(1200000L, loadControl(player(), "bufferForPlaybackAfterRebufferUs"));
    }
    /** A field of the DefaultLoadControl that buildPlayer gave the player. */
    static long loadControl(ExoPlayer p, String field) { return ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(p, "internalPlayer"), "loadControl"), field); }
}
