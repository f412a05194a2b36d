/*
 * Plays sound resources through the Mobile Media API, holding each Player as the inherited value.
 * createFromData picks a content type from the first byte, and load realizes and prefetches the
 * player. onActivate rewinds it and starts it at the current volume, while onDeactivate stops,
 * releases and closes it. currentIndex is -1 whenever nothing is active.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer extends Progress {
    /**
     * Set by the constructor when the platform lists audio/x-wav.
     */
    private boolean wavSupported;


    protected final Object createFromData(final byte[] data) {
        String contentType = null;
        // 77, 82 and 35 are the ASCII codes of 'M', 'R' and '#', which open MIDI, RIFF WAVE and
        // AMR data; any other first byte yields null.
        switch (data[0]) {
            case 77: {
                contentType = "audio/midi";
                break;
            }

            case 82: {
                contentType = (wavSupported ? "audio/x-wav" : "audio/wav");
                break;
            }

            case 35: {
                contentType = "audio/amr";
                break;
            }
        }
        if (contentType == null) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream;
        Player player;
        try {
            player = Manager.createPlayer(byteArrayInputStream = new ByteArrayInputStream(data), contentType);
            byteArrayInputStream.close();
        } catch (Exception ex) {
            player = null;
        }
        return player;
    }

    public final void load(final int index) {
        super.load(index);
        try {
            final Player player;
            (player = (Player)getValue()).realize();
            // A failed prefetch is ignored, leaving the player realized.
            try {
                player.prefetch();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
            return;
        }
    }

    protected final void onActivate(final int playingId) {
        final Player player;
        if ((player = (Player)getValue()) == null) {
            return;
        }
        try {
            player.setLoopCount(loopCount);
            player.setMediaTime(0L);
        } catch (Exception ex) {}
        // currentIndex is recorded only when start and the volume setting both succeed.
        try {
            player.start();
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(getVolume());
            this.currentIndex = playingId;
        } catch (Exception ex) {}
    }

    protected final void onDeactivate(final int index) {
        if (this.currentIndex == -1) {
            return;
        }
        final Player player;
        if ((player = (Player)getValue()) == null) {
            return;
        }
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            // stop leaves the player PREFETCHED, so its resources are released before close.
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
            player.close();
            value = null;
        } catch (Exception ex) {
            // On failure currentIndex stays set, so the sound still counts as active.
            return;
        }
        this.currentIndex = -1;
    }

    protected final boolean isPlaying() {
        return this.currentIndex != -1 && ((Player)getValue()).getState() == Player.STARTED;
    }

    AudioPlayer() {
        final String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/x-wav")) {
                wavSupported = true;
                return;
            }
        }
    }
}
