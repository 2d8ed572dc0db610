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
		return new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in));
	}

	@Test
	public void videoIsShrunkFrameByFrame() throws Exception {
		// three 8x4 planar YUV 4:2:0 frames: Y = row * 8 + column, U = 100 + i, V = 200 + i
		byte[] frame = new byte[48];
		for (int i = 0; i < 32; i++) {
			frame[i] = (byte) i;
		}
		for (int i = 0; i < 8; i++) {
			frame[32 + i] = (byte) (100 + i);
			frame[40 + i] = (byte) (200 + i);
		}
		byte[] video = new byte[3 * 48];
		for (int f = 0; f < 3; f++) {
			System.arraycopy(frame, 0, video, f * 48, 48);
		}
		File source = File.createTempFile("clip", ".mp4");
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", 8, 4);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()), format, video);
		ShadowMediaCodec.addDecoder("video/avc", passThrough(48));
		ShadowMediaCodec.addEncoder("video/avc", passThrough(12));

		Util.ChangeResolution(source.getPath(), 4, 2);
		String path = source.getPath().replace(".mp4", "_4x2.mp4");
		assertEquals(Collections.singletonList("OnVideoShrinkCompleted: " + path), UnityHost.received("FASVideoShrinkObserver"));
		byte[] shrunk = {0, 2, 4, 6, 16, 18, 20, 22, 100, 102, (byte) 200, (byte) 202};
		byte[] written = Files.readAllBytes(new File(path).toPath());
		assertEquals(3 * shrunk.length, written.length);
		for (int f = 0; f < 3; f++) {
			assertArrayEquals(shrunk, Arrays.copyOfRange(written, f * 12, f * 12 + 12));
		}

		Util.ChangeResolution("/missing/clip.mp4", 4, 2);
		assertEquals("OnVideoShrinkCompleted: ", UnityHost.received("FASVideoShrinkObserver").get(1));
	}

	@Test
	public void deviceFacts() throws Exception {
		assertEquals(Locale.getDefault().toString(), Util.GetLocale());
		assertEquals(35, Util.GetAndroidVersion());

		File video = File.createTempFile("clip", ".mp4");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(game.getApplicationContext(), Uri.fromFile(video)),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "4321");
		assertEquals(4321, Util.GetVideoDuration(video.getPath()));
		assertEquals(0, Util.GetVideoDuration("/missing/clip.mp4"));
		assertEquals(0, Util.loadLibrary("no_such_library"));
	}
}
