package com.dordevo.sdk.unity;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Re-encodes a video at mWidth x mHeight. The video track is decoded to YUV 4:2:0 frames, each
 * frame is scaled (nearest neighbour) in the decoder's own colour format, planar or semi-planar,
 * and an AVC encoder configured with that format takes the scaled frames. The samples of an audio
 * track are copied unchanged. The result is an MP4 beside the input, named after it with the new
 * size added.
 */
public class VideoResolutionChanger {
	private static final String OUTPUT_VIDEO_MIME_TYPE = "video/avc";
	private static final int OUTPUT_VIDEO_FRAME_RATE = 30;
	private static final int OUTPUT_VIDEO_IFRAME_INTERVAL = 1;
	private static final int OUTPUT_VIDEO_BITS_PER_PIXEL = 4;
	/**
	 * Holds one audio sample at a time: 256 * 1024 = 262,144 bytes.
	 */
	private static final int AUDIO_BUFFER_SIZE = 256 * 1024;
	/**
	 * Codec buffer waits last at most 10,000 µs, which is 10 ms.
	 */
	private static final long TIMEOUT_USEC = 10000;

	/**
	 * These are read at call time for the file name, the encoder format and the scaling, so set
	 * both before changeResolution. The chroma planes use half of each, rounded down.
	 */
	public int mWidth = 640;
	public int mHeight = 360;

	/**
	 * Per-conversion state is kept in fields, so one instance must not run two conversions at
	 * once.
	 */
	private MediaMuxer muxer;
	private int videoTrack = -1;
	private int audioTrack = -1;

	/**
	 * Writes the re-encoded video and returns its path.
	 */
	public String changeResolution(File source) throws IOException {
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		// The dot > 0 test keeps a name such as ".clip" whole. "a.b.mp4" becomes
		// "a.b_640x360.mp4".
		String base = dot > 0 ? name.substring(0, dot) : name;
		File output = new File(source.getParentFile(), base + "_" + mWidth + "x" + mHeight + ".mp4");

		MediaExtractor videoExtractor = new MediaExtractor();
		// The audio has its own extractor, so its samples can be read from the start after the
		// video is finished.
		MediaExtractor audioExtractor = new MediaExtractor();
		MediaCodec decoder = null;
		MediaCodec encoder = null;
		try {
			videoExtractor.setDataSource(source.getAbsolutePath());
			MediaFormat inputFormat = selectTrack(videoExtractor, "video/");
			if (inputFormat == null) {
				throw new IOException("No video track in " + source);
			}
			audioExtractor.setDataSource(source.getAbsolutePath());
			MediaFormat audioFormat = selectTrack(audioExtractor, "audio/");

			decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
			decoder.configure(inputFormat, null, null, 0);
			decoder.start();
			muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
			MediaCodec.BufferInfo encoded = new MediaCodec.BufferInfo();
			MediaFormat frameFormat = null;
			boolean inputDone = false;
			boolean decoderDone = false;
			boolean encoderDone = false;
			while (!encoderDone) {
				if (!inputDone) {
					inputDone = feedDecoder(videoExtractor, decoder);
				}
				if (!decoderDone) {
					int index = decoder.dequeueOutputBuffer(decoded, TIMEOUT_USEC);
					if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						frameFormat = decoder.getOutputFormat();
						// The encoder is created here because it takes the decoder's colour
						// format. The frame branch below uses it.
						encoder = createEncoder(frameFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
					} else if (index >= 0) {
						// End of stream may arrive on a buffer that still holds a frame, so that
						// frame is scaled before the flag is passed on.
						decoderDone = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
						int encoderIndex;
						// While the encoder has no free input buffer, its output is drained so it
						// can free one. Without this the loop could wait forever.
						while ((encoderIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC)) < 0) {
							drainEncoder(encoder, encoded, audioFormat);
						}
						int size = 0;
						// An empty buffer, such as a bare end-of-stream one, is queued with size 0
						// but still carries the flag.
						if (decoded.size > 0) {
							ByteBuffer frame = encoder.getInputBuffer(encoderIndex);
							scaleFrame(decoder.getOutputBuffer(index), decoded.offset, frameFormat, frame);
							// scaleFrame wrote from 0, so the position is the byte count: 640 *
							// 360 * 3 / 2 = 345,600 for the default size.
							size = frame.position();
						}
						encoder.queueInputBuffer(encoderIndex, 0, size, decoded.presentationTimeUs,
								decoderDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						decoder.releaseOutputBuffer(index, false);
					}
				}
				if (encoder != null) {
					// The loop ends only when the encoder has written its end of stream to the
					// muxer.
					encoderDone = drainEncoder(encoder, encoded, audioFormat);
				}
			}

			if (audioFormat != null) {
				// Audio is written only after the whole video track. Its track was added when the
				// muxer started.
				copyAudio(audioExtractor);
			}
			muxer.stop();
			return output.getAbsolutePath();
		} finally {
			// This runs on success and on failure, so each codec, the muxer and both extractors
			// are released once.
			if (decoder != null) {
				decoder.release();
			}
			if (encoder != null) {
				encoder.release();
			}
			if (muxer != null) {
				muxer.release();
			}
			videoExtractor.release();
			audioExtractor.release();
		}
	}

	/**
	 * Selects the first track whose MIME type starts with the prefix and returns its format, or
	 * null where there is none.
	 */
	private static MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix) {
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			if (format.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
				// readSampleData and advance work only on selected tracks, so the selection is
				// part of the result.
				extractor.selectTrack(i);
				return format;
			}
		}
		return null;
	}

	/**
	 * Hands the decoder the next sample, or the end of the stream; answers whether the input is
	 * done.
	 */
	private static boolean feedDecoder(MediaExtractor extractor, MediaCodec decoder) {
		int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
		if (index < 0) {
			return false;
		}
		int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
		if (size < 0) {
			// End of stream is an empty buffer that carries only the flag.
			decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			return true;
		}
		decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
		extractor.advance();
		return false;
	}

	private MediaCodec createEncoder(int colorFormat) throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(OUTPUT_VIDEO_MIME_TYPE, mWidth, mHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * OUTPUT_VIDEO_BITS_PER_PIXEL);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, OUTPUT_VIDEO_FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, OUTPUT_VIDEO_IFRAME_INTERVAL);
		MediaCodec encoder = MediaCodec.createEncoderByType(OUTPUT_VIDEO_MIME_TYPE);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();
		return encoder;
	}

	/**
	 * Writes what the encoder has ready to the muxer, starting the muxer at the encoder's format;
	 * answers whether the end of the stream was written.
	 */
	private boolean drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info, MediaFormat audioFormat) {
		while (true) {
			// A zero timeout never blocks. The caller's loop keeps feeding the decoder while the
			// encoder catches up.
			int index = encoder.dequeueOutputBuffer(info, 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				return false;
			}
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// A muxer takes no tracks after start, so the audio track is added here too,
				// alongside the video.
				videoTrack = muxer.addTrack(encoder.getOutputFormat());
				if (audioFormat != null) {
					audioTrack = muxer.addTrack(audioFormat);
				}
				muxer.start();
			} else if (index >= 0) {
				// Codec-config buffers are skipped because the format given to addTrack already
				// carries that data.
				if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					muxer.writeSampleData(videoTrack, encoder.getOutputBuffer(index), info);
				}
				encoder.releaseOutputBuffer(index, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return true;
				}
			}
		}
	}

	private void copyAudio(MediaExtractor extractor) {
		ByteBuffer buffer = ByteBuffer.allocate(AUDIO_BUFFER_SIZE);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int size;
		while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
			// writeSampleData reads from info's offset, which is 0 here. clear restores the full
			// capacity for the next read.
			buffer.position(0);
			// The extractor's sample flags are passed on, so audio sync samples keep their mark.
			info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
			muxer.writeSampleData(audioTrack, buffer, info);
			buffer.clear();
			extractor.advance();
		}
	}

	/**
	 * Scales one decoded frame to mWidth x mHeight into the encoder's input, keeping the layout of
	 * the decoder's colour format.
	 */
	private void scaleFrame(ByteBuffer source, int offset, MediaFormat format, ByteBuffer target) {
		int width = format.getInteger(MediaFormat.KEY_WIDTH);
		int height = format.getInteger(MediaFormat.KEY_HEIGHT);
		// When the decoder gives no stride or slice height, rows are taken as unpadded: stride
		// equals width and slice height equals height.
		int stride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : width;
		int sliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
				? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : height;
		int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
		// Every other colour format is treated as planar: a U plane followed by a V plane.
		boolean semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
				|| colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
		// Chroma starts after the whole padded luma plane. With stride 640 and slice height 368,
		// that is offset + 235,520.
		int chroma = offset + stride * sliceHeight;

		// Writing starts at 0, so the position afterwards equals the bytes written.
		target.clear();
		scalePlane(source, offset, stride, width, height, 1, target, mWidth, mHeight);
		if (semiPlanar) {
			// one plane of interleaved U and V pairs
			scalePlane(source, chroma, stride, width / 2, height / 2, 2, target, mWidth / 2, mHeight / 2);
		} else {
			// a U plane, then a V plane, each at half the stride
			int chromaPlaneSize = (stride / 2) * (sliceHeight / 2);
			scalePlane(source, chroma, stride / 2, width / 2, height / 2, 1, target, mWidth / 2, mHeight / 2);
			// V starts one U plane later. With stride 640 and slice height 368, that is 320 * 184
			// = 58,880 bytes after U.
			scalePlane(source, chroma + chromaPlaneSize, stride / 2, width / 2, height / 2, 1, target, mWidth / 2, mHeight / 2);
		}
	}

	/**
	 * Appends the plane that starts at start, sampled at the nearest pixel, to target. Each pixel
	 * is pixelBytes bytes.
	 */
	private static void scalePlane(ByteBuffer source, int start, int rowStride, int width, int height, int pixelBytes,
			ByteBuffer target, int targetWidth, int targetHeight) {
		for (int y = 0; y < targetHeight; y++) {
			// The source row is y * height / targetHeight, rounded down. Scaling 720 rows to 360
			// picks rows 0, 2, 4 and so on.
			int row = start + (y * height / targetHeight) * rowStride;
			for (int x = 0; x < targetWidth; x++) {
				// Columns are picked the same way. Multiplying by pixelBytes keeps a U and V pair
				// together.
				int pixel = row + (x * width / targetWidth) * pixelBytes;
				for (int b = 0; b < pixelBytes; b++) {
					// The absolute get leaves the source position alone. Only the target advances.
					target.put(source.get(pixel + b));
				}
			}
		}
	}
}
