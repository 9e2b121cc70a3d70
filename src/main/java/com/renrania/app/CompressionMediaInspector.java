/*
 * Checks that a media file can really be demuxed before or after compression. inspectMedia opens
 * it with MediaExtractor, lists the track formats, picks the first video track and the first audio
 * track if one exists, and hands each to probeTrack. probeTrack validates the format limits and
 * reads samples from the start, middle and end through readSamples. Before each blocking step the
 * caller's cancel flag and an elapsedRealtime deadline are checked through checkBudget. Every
 * failure comes out as a CompressionInspectionFailure carrying a reason code. Checked exceptions
 * leave through sneakyThrow without being declared.
 */
package com.renrania.app;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;

public final class CompressionMediaInspector {

    /**
     * Needs 1 to 32 tracks and at least one video track; audio is optional. The first track of
     * each kind, matched by mime prefix, is probed. isSource picks the general failure code.
     * Cancellation and the deadline are checked before each blocking step. The extractor is
     * released on both paths, and errors from release are ignored.
     */
    public static CompressionMediaProbe inspectMedia(String path, final boolean isSource, final long deadline, Function0 budgetCheck) {
        try {
            CompressionTrackProbe audioProbe;
            MediaExtractor mediaExtractor = new MediaExtractor();
            // For a source file this becomes the audio-load code and for a compressed output it
            // becomes the video-verify code, so one probe routine reports failures in the caller's
            // terms.
            String failureReason = isSource ? "compression_audio_load" : "compression_video_verify";
            CompressionMediaProbe probe;
            try {
                try {
                    checkBudget(budgetCheck, deadline);
                    mediaExtractor.setDataSource(path);
                    checkBudget(budgetCheck, deadline);
                    int trackCount = mediaExtractor.getTrackCount();
                    // Accepts 1 to 32 tracks. A file with 0 or 33 tracks fails before any format
                    // is read.
                    if (1 > trackCount || trackCount >= 33) {
                        throw new CompressionInspectionFailure(failureReason);
                    }
                    int trackTotal = mediaExtractor.getTrackCount();
                    ArrayList tracks = new ArrayList();
                    for (int trackIndex = 0; trackIndex < trackTotal; trackIndex++) {
                        checkBudget(budgetCheck, deadline);
                        MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex);
                        String mime = trackFormat.getString("mime");
                        if (mime == null) {
                            throw new CompressionInspectionFailure(failureReason);
                        }
                        // Each triple holds the track index, its format and its mime, so the later
                        // track lookups need no more extractor calls.
                        tracks.add(new Triple(Integer.valueOf(trackIndex), trackFormat, mime));
                    }
                    Object videoCandidate;
                    // Only the first track whose mime starts with video/ is used, and any further
                    // video tracks are ignored.
                    Iterator videoIterator = tracks.iterator();
                    while (true) {
                        if (videoIterator.hasNext()) {
                            videoCandidate = videoIterator.next();
                            if (((String) ((Triple) videoCandidate).getThird()).startsWith("video/")) {
                                break;
                            }
                        } else {
                            videoCandidate = null;
                            break;
                        }
                    }
                    Triple videoTrack = (Triple) videoCandidate;
                    if (videoTrack == null) {
                        throw new CompressionInspectionFailure(failureReason);
                    }
                    Object audioCandidate;
                    Iterator audioIterator = tracks.iterator();
                    while (true) {
                        if (!audioIterator.hasNext()) {
                            audioCandidate = null;
                            break;
                        }
                        audioCandidate = audioIterator.next();
                        if (((String) ((Triple) audioCandidate).getThird()).startsWith("audio/")) {
                            break;
                        }
                    }
                    Triple audioTrack = (Triple) audioCandidate;
                    // Each probe gets its own wrapper around the cancel flag and the deadline,
                    // which probeTrack calls as a plain Function0. Video is probed first, so a
                    // video failure stops the process before any audio is read.
                    CompressionTrackProbe videoProbe = probeTrack(mediaExtractor, videoTrack, isSource, false, new BudgetCheckFunction(budgetCheck, deadline));
                    if (audioTrack != null) {
                        audioProbe = probeTrack(mediaExtractor, audioTrack, isSource, true, new BudgetCheckFunction(budgetCheck, deadline));
                    } else {
                        audioProbe = null;
                    }
                    probe = new CompressionMediaProbe(videoProbe, audioProbe);
                } catch (CompressionInspectionFailure e) {
                    // Failures that already carry a reason pass through unchanged. Any other error
                    // from the extractor is mapped to the general reason chosen above.
                    throw e;
                } catch (Throwable unused) {
                    throw new CompressionInspectionFailure(failureReason);
                }
            } catch (Throwable th) {
                try {
                    // Released before rethrowing, so a failed probe does not keep the extractor's
                    // native resources open.
                    mediaExtractor.release();
                } catch (Throwable unused2) {
                }
                throw th;
            }
            try {
                mediaExtractor.release();
            } catch (Throwable unused3) {
            }
            return probe;
        } catch (Throwable undeclared) {
            // Passes through the checked CompressionInspectionFailure even though this method
            // declares no exceptions.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The cancel flag is checked before the deadline, so if both hold the result is
     * compression_canceled and not compression_timeout. The deadline is an elapsedRealtime value
     * in milliseconds, and reaching it exactly already counts as timed out.
     */
    public static final void checkBudget(Function0 budgetCheck, long deadline) {
        try {
            if ((Boolean) budgetCheck.invoke()) {
                throw new CompressionInspectionFailure("compression_canceled");
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new CompressionInspectionFailure("compression_timeout");
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Selects one track, reads samples near its start, its middle (when the duration is known) and
     * its end, and then unselects it again. It builds a CompressionTrackProbe from the recorded
     * sample times and from format fields. Audio fields are read only for audio tracks, and size
     * and rotation only for video tracks.
     */
    public static CompressionTrackProbe probeTrack(MediaExtractor mediaExtractor, Triple<Integer, MediaFormat, String> track, boolean isSource, boolean isAudioTrack, Function0 checkBudget) throws CompressionInspectionFailure {
        int trackIndex = track.getFirst().intValue();
        MediaFormat format = track.getSecond();
        String mime = track.getThird();
        String failureReason;
        if (isAudioTrack) {
            // Audio problems get their own read or verify code depending on isSource, while video
            // problems always use the video-verify code.
            failureReason = isSource ? "compression_audio_read" : "compression_audio_verify";
        } else {
            failureReason = "compression_video_verify";
        }
        CompressionTrackProbe probe;
        try {
            try {
                checkBudget.invoke();
                // Duration is optional. When it is missing, the middle read is skipped and the end
                // seek falls back to the one-week cap.
                Long durationUs = format.containsKey("durationUs") ? Long.valueOf(format.getLong("durationUs")) : null;
                // Timestamps are limited to one week in microseconds.
                long endSeekUs = 604800000000L;
                if (durationUs != null) {
                    long duration = durationUs;
                    // A duration of 0 or of 604800000001 microseconds is rejected.
                    if (duration < 1L || duration > 604800000000L) {
                        throw new CompressionInspectionFailure(failureReason);
                    }
                }
                // Audio accepts at most 1 MiB per sample and video at most 16 MiB. A declared
                // max-input-size above the limit fails.
                int maxInputLimit = isAudioTrack ? 1048576 : 16777216;
                int defaultInputSize = isAudioTrack ? 262144 : 2097152;
                int maxInputSize;
                if (format.containsKey("max-input-size")) {
                    maxInputSize = format.getInteger("max-input-size");
                } else {
                    maxInputSize = defaultInputSize;
                }
                if (maxInputSize > maxInputLimit) {
                    throw new CompressionInspectionFailure(failureReason);
                }
                // The buffer is never smaller than the default. An audio track that declares 4096
                // bytes still gets a 262144-byte buffer.
                ByteBuffer buffer = ByteBuffer.allocate(maxInputSize >= defaultInputSize ? maxInputSize : defaultInputSize);
                LinkedHashSet sampleTimes = new LinkedHashSet();
                mediaExtractor.selectTrack(trackIndex);
                // Each seek goes to the previous sync sample. The start must yield at least one
                // non-empty sample.
                mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                int rotation = 0;
                // Up to 4 samples are read from the start. If none has a non-zero size, the track
                // fails.
                if (readSamples(checkBudget, mediaExtractor, trackIndex, failureReason, buffer, sampleTimes, 4) == 0) {
                    throw new CompressionInspectionFailure(failureReason);
                }
                // The set keeps insertion order, so this is the time of the first sample recorded
                // from the start seek, which may be a sync point earlier than 0.
                Long firstSample = sampleTimes.isEmpty() ? null : (Long) sampleTimes.iterator().next();
                if (firstSample == null) {
                    throw new CompressionInspectionFailure(failureReason);
                }
                long firstTimeUs = firstSample;
                if (durationUs != null) {
                    // Sample the middle of the track as well.
                    checkBudget.invoke();
                    // With a first time of 0 and a duration of 10000000, the seek target is
                    // 5000000, capped at one week.
                    long middleUs = firstTimeUs + durationUs / 2;
                    mediaExtractor.seekTo(middleUs > 604800000000L ? 604800000000L : middleUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    // The count is ignored, so a middle region with no readable samples does not
                    // fail the track.
                    readSamples(checkBudget, mediaExtractor, trackIndex, failureReason, buffer, sampleTimes, 4);
                }
                checkBudget.invoke();
                if (durationUs != null) {
                    // With a first time of 1000 and a duration of 10000000, the end seek goes to
                    // 10001000. A sum above one week keeps the cap.
                    long endUs = firstTimeUs + durationUs.longValue();
                    if (endUs <= 604800000000L) {
                        endSeekUs = endUs;
                    }
                }
                mediaExtractor.seekTo(endSeekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // Up to 128 samples are read after the end seek, so the highest recorded time
                // lands near the real end of the track.
                if (readSamples(checkBudget, mediaExtractor, trackIndex, failureReason, buffer, sampleTimes, 128) == 0) {
                    if (durationUs == null) {
                        throw new CompressionInspectionFailure(failureReason);
                    }
                    // With a known duration there is one retry from a microsecond earlier, clamped
                    // at 0. Without a duration an empty end read fails at once.
                    long retryUs = endSeekUs - 1L;
                    mediaExtractor.seekTo(retryUs < 0L ? 0L : retryUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    if (readSamples(checkBudget, mediaExtractor, trackIndex, failureReason, buffer, sampleTimes, 128) == 0) {
                        throw new CompressionInspectionFailure(failureReason);
                    }
                }
                checkBudget.invoke();
                int sampleRate;
                if (isAudioTrack && format.containsKey("sample-rate")) {
                    sampleRate = format.getInteger("sample-rate");
                } else {
                    sampleRate = 0;
                }
                int channelCount;
                if (isAudioTrack && format.containsKey("channel-count")) {
                    channelCount = format.getInteger("channel-count");
                } else {
                    channelCount = 0;
                }
                // Audio needs a sample rate from 1 to 384000 and 1 to 32 channels. Missing keys
                // leave 0 and therefore fail.
                if (isAudioTrack && (1 > sampleRate || sampleRate >= 384001 || 1 > channelCount || channelCount >= 33)) {
                    throw new CompressionInspectionFailure(failureReason);
                }
                // The maximum over every recorded time, from the start, middle and end reads
                // together.
                Comparable maxTime = (Comparable) Collections.max(sampleTimes);
                long lastTimeUs = ((Number) maxTime).longValue();
                // Counts distinct times only, so a sample seen by two overlapping reads counts
                // once here.
                int sampleCount = sampleTimes.size();
                int width;
                if (!isAudioTrack && format.containsKey("width")) {
                    width = format.getInteger("width");
                } else {
                    width = 0;
                }
                // A missing width, height or rotation stays 0 and is not treated as an error.
                int height = isAudioTrack ? 0 : format.containsKey("height") ? format.getInteger("height") : 0;
                if (!isAudioTrack && format.containsKey("rotation-degrees")) {
                    rotation = format.getInteger("rotation-degrees");
                }
                probe = new CompressionTrackProbe(mime, durationUs, firstTimeUs, lastTimeUs, sampleCount, sampleRate, channelCount, width, height, rotation);
            } catch (CompressionInspectionFailure e) {
                throw e;
            } catch (Throwable unused) {
                throw new CompressionInspectionFailure(failureReason);
            }
        } catch (Throwable th) {
            try {
                // Unselected on both paths, so the next probeTrack call reads from only its own
                // track.
                mediaExtractor.unselectTrack(trackIndex);
            } catch (Throwable unused2) {
            }
            throw th;
        }
        try {
            mediaExtractor.unselectTrack(trackIndex);
        } catch (Throwable unused3) {
        }
        return probe;
    }

    /**
     * Stops at a sample from another track, a negative time, a negative read or when advance
     * fails. It fails on encrypted samples, on times past one week, or on samples larger
     * than the buffer. Zero-byte samples are not recorded or counted.
     */
    public static final int readSamples(Function0 checkBudget, MediaExtractor mediaExtractor, int trackIndex, String failureReason, ByteBuffer buffer, LinkedHashSet sampleTimes, int maxSamples) throws CompressionInspectionFailure {
        // Duplicate times are still counted in the return value even though the set keeps them
        // only once.
        int readCount = 0;
        for (int sample = 0; sample < maxSamples; sample++) {
            checkBudget.invoke();
            // Another track's sample or a negative time ends the read quietly without failing it.
            if (mediaExtractor.getSampleTrackIndex() != trackIndex || mediaExtractor.getSampleTime() < 0) {
                break;
            }
            if ((mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                throw new CompressionInspectionFailure(failureReason);
            }
            long sampleTime = mediaExtractor.getSampleTime();
            if (sampleTime > 604800000000L) {
                throw new CompressionInspectionFailure(failureReason);
            }
            // getSampleSize exists only from API 28, so older devices rely on the check after
            // readSampleData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mediaExtractor.getSampleSize() > buffer.capacity()) {
                throw new CompressionInspectionFailure(failureReason);
            }
            ((Buffer) buffer).clear();
            int sampleSize = mediaExtractor.readSampleData(buffer, 0);
            if (sampleSize < 0) {
                break;
            }
            if (sampleSize > buffer.capacity()) {
                throw new CompressionInspectionFailure(failureReason);
            }
            // A zero-byte read is skipped, but the loop still advances and counts it against
            // maxSamples.
            if (sampleSize > 0) {
                sampleTimes.add(Long.valueOf(sampleTime));
                readCount++;
            }
            if (!mediaExtractor.advance()) {
                break;
            }
        }
        return readCount;
    }

    // Rethrows a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as it is, without
        // being wrapped.
        throw (T) thrown;
    }
}
