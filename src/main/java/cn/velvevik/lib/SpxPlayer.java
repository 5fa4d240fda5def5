/*
 * Plays speech audio: native func6 decodes the given bytes to 16-bit PCM, and func7 and func8 then
 * report its sample rate and channel count. The PCM is cached by key, so replaying the same key
 * skips decoding. Each play stops any running playback, builds a streaming AudioTrack, and starts
 * an AudioWriter thread that writes the data in chunks, repeating it loop extra times with a pause
 * between repeats. That thread owns the track once started and clears track, playing and writer
 * when it ends, which is what stop waits for.
 */
package cn.velvevik.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.velvevik.main.MainApp;

public class SpxPlayer {
    private int sampleRate = -1;
    private int channels = 1;
    private boolean playing = false;
    /**
     * Decoded PCM for currentKey, reused while the same key is played.
     */
    byte []pcmData = null;
    String currentKey = null;
    AudioTrack track = null;

    private AudioWriter writer = null;

    public native byte[] func6(byte []spxData, int start, int length, int loop);
    public native int func7();
    public native int func8();

    public void requestStop() {
        // A local copy: the writer thread clears the field when it ends.
        AudioWriter w = writer;
        if (w != null) {
            w.stopFlag[0] = true;
        }
    }

    public void play(String key, byte []spxData, int offset, int len, int loop) {
        try {
            if (!key.equals(currentKey) || pcmData == null) {
                // The start offset is shifted by engine byte 118 less 115 before decoding.
                pcmData = func6(spxData, offset + MainApp.dictEngine.byteAt(118) - 115, len, loop);
                sampleRate = func7();
                channels = func8();
                currentKey = key;
            }
            // An empty result clears the cache so the next call decodes again.
            if (pcmData == null || pcmData.length <= 0) {
                pcmData = null;
                return;
            }
            // Waiting for the previous writer ensures it has released its track before track is
            // replaced.
            stop();
            int channelConfig = channels == 1 ?
                AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            // The minimum buffer size serves both as the track's buffer and as the writer's chunk
            // size.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig
                , AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            writer = new AudioWriter();
            // set the AudioTrack buffer size
            writer.setSource(pcmData, bufferSize, loop);
            writer.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void joinWriter() {
        AudioWriter w = writer;
        if (w != null) {
            try {
                w.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        requestStop();
        joinWriter();
    }

    public boolean isPlaying() {
        return playing;
    }

    public class AudioWriter extends Thread {
        private int chunkSize;
        private int dataLength;
        private byte[] data;
        private int repeatCount;
        /**
         * Set from other threads through requestStop; checked between chunks and during the pause.
         */
        public volatile boolean[] stopFlag = new boolean[1];

        public void setSource(byte[] src, int chunkSz, int lpCount) {
            data = src;
            repeatCount = lpCount;
            chunkSize = chunkSz;
            dataLength = src.length;
            stopFlag[0] = false;
        }

        @Override
        public void run() {
            playing = true;
            track.play();
            do {
                int i = dataLength; // bytes left to write
                int offset = 0;
                while (i > 0 && !stopFlag[0]) {
                    // write the next chunk
                    track.write(data, offset, i >= chunkSize ? chunkSize : i);
                    // Example: 10000 bytes with 4096-byte chunks writes 4096, 4096 and 1808 bytes,
                    // and i ends at -2288.
                    i -= chunkSize;
                    offset += chunkSize;
                }
                // Decrementing first means loop 0 plays once and loop 2 plays three times.
                if (--repeatCount < 0) {
                    break;
                }
                // pause between repeats unless stop is requested
                for (i = 0;!stopFlag[0] && i < 60;++i) {
                    try {
                        sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (!stopFlag[0]);
            // stop and release
            track.stop();
            track.release();
            // Clearing writer last lets a later play start a fresh thread.
            track = null;
            playing = false;
            writer = null;
        }
    }
}
