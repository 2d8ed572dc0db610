package com.dordevo.sdk.unity;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private UnityPlayerActivity game;

	@Before
	public void startGame() {
		game = UnityHost.start();
	}

	/** A pass-through codec, as the device's decoder and encoder stand-ins. */
	private static ShadowMediaCodec.CodecConfig passThrough(int frameBytes) {
		// The processor copies the input buffer into the output buffer, so a frame passes the
		// codec unchanged; frameBytes sizes both buffers.
		return new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in));
	}

	/**
	 * Shrinks a stand-in video of three copies of one 8x4 frame to 4x2, and answers the frames
	 * written. Y = row * 8 + column; the chroma bytes follow.
	 */
	private static byte[][] shrink(int colorFormat, byte[] chroma) throws Exception {
		// An 8x4 YUV 4:2:0 frame holds 32 luma and 16 chroma bytes, 48 in all, and three frames
		// make 144.
		byte[] video = new byte[3 * 48];
		for (int f = 0; f < 3; f++) {
			for (int i = 0; i < 32; i++) {
				video[f * 48 + i] = (byte) i;
			}
			System.arraycopy(chroma, 0, video, f * 48 + 32, 16);
		}
		File source = File.createTempFile("clip", ".mp4");
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 8, 4);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()), format, video);
		ShadowMediaCodec.addDecoder("video/avc", passThrough(48));
		// A 4x2 output frame holds 8 luma and 4 chroma bytes, 12 in all.
		ShadowMediaCodec.addEncoder("video/avc", passThrough(12));

		Util.ChangeResolution(source.getPath(), 4, 2);
		// The output path is the source path with _4x2 put before .mp4.
		String path = source.getPath().replace(".mp4", "_4x2.mp4");
		List<String> received = UnityHost.received("FASVideoShrinkObserver");
		assertEquals("OnVideoShrinkCompleted: " + path, received.get(received.size() - 1));
		byte[] written = Files.readAllBytes(new File(path).toPath());
		assertEquals(3 * 12, written.length);
		byte[][] frames = new byte[3][];
		for (int f = 0; f < 3; f++) {
			frames[f] = Arrays.copyOfRange(written, f * 12, f * 12 + 12);
		}
		return frames;
	}

	@Test
	public void videoIsShrunkFrameByFrame() throws Exception {
		// planar: a U plane of 100 + i, then a V plane of 200 + i
		byte[] planes = new byte[16];
		for (int i = 0; i < 8; i++) {
			planes[i] = (byte) (100 + i);
			planes[8 + i] = (byte) (200 + i);
		}
		// Luma keeps every other column of rows 0 and 2, so row 0 gives 0, 2, 4, 6 and row 2 gives
		// 16, 18, 20, 22; each 4x2 chroma plane shrinks to 2x1 the same way, so U gives 100, 102
		// and V gives 200, 202.
		byte[] shrunk = {0, 2, 4, 6, 16, 18, 20, 22, 100, 102, (byte) 200, (byte) 202};
		for (byte[] frame : shrink(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, planes)) {
			assertArrayEquals(shrunk, frame);
		}

		// For a missing file the game is expected to get OnVideoShrinkCompleted with an empty
		// message, and subList(1, 2) picks it as the second message, after the one from shrink
		// above.
		Util.ChangeResolution("/missing/clip.mp4", 4, 2);
		assertEquals(Collections.singletonList("OnVideoShrinkCompleted: "), UnityHost.received("FASVideoShrinkObserver").subList(1, 2));
	}

	@Test
	public void semiPlanarFramesKeepTheirPairs() throws Exception {
		byte[] pairs = new byte[16];
		for (int i = 0; i < 8; i++) {
			pairs[2 * i] = (byte) (100 + i);
			pairs[2 * i + 1] = (byte) (200 + i);
		}
		// Interleaved U and V pairs shrink by keeping whole pairs from columns 0 and 2 of row 0,
		// which gives 100, 200, 102, 202.
		byte[] shrunk = {0, 2, 4, 6, 16, 18, 20, 22, 100, (byte) 200, 102, (byte) 202};
		assertArrayEquals(shrunk, shrink(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, pairs)[0]);
	}

	@Test
	public void deviceFacts() throws Exception {
		assertEquals(Locale.getDefault().toString(), Util.GetLocale());
		assertEquals(35, Util.GetAndroidVersion());

		File video = File.createTempFile("clip", ".mp4");
		// The duration is registered for the file's URI under the app context, which is the source
		// the retriever is expected to read.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(game.getApplicationContext(), Uri.fromFile(video)),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "4321");
		assertEquals(4321, Util.GetVideoDuration(video.getPath()));
		// A missing file and an unknown library both answer 0.
		assertEquals(0, Util.GetVideoDuration("/missing/clip.mp4"));
		assertEquals(0, Util.loadLibrary("no_such_library"));
	}
}
