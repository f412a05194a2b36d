package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer extends Progress {
    private boolean wavSupported;


    protected final Object createFromData(final byte[] array) {
        String s = null;
        switch (array[0]) {
            case 77: {
                s = "audio/midi";
                break;
            }

            case 82: {
                s = (wavSupported ? "audio/x-wav" : "audio/wav");
                break;
            }

            case 35: {
                s = "audio/amr";
                break;
            }
        }
        final String s2 = s;
        if (s2 == null) {
            return null;
        }
        ByteArrayInputStream byteArrayInputStream;
        Player player;
        try {
            player = Manager.createPlayer(byteArrayInputStream = new ByteArrayInputStream(array), s2);
            byteArrayInputStream.close();
        } catch (Exception ex) {
            player = null;
        }
        return player;
    }

    public final void load(final int a) {
        super.load(a);
        try {
            final Player player;
            (player = (Player)getValue()).realize();
            try {
                player.prefetch();
            } catch (Exception ex2) {
            }
        } catch (Exception ex) {
            return;
        }
    }

    protected final void onActivate(final int playingId) {
        final Object player;
        if ((player = getValue()) == null) {
            return;
        }
        try {
            ((Player)player).setLoopCount(step);
            ((Player)player).setMediaTime(0L);
        } catch (Exception ex) {}
        try {
            ((Player)player).start();
            ((VolumeControl)((Player)player).getControl("VolumeControl")).setLevel(getBaseline());
            this.currentIndex = playingId;
        } catch (Exception ex2) {}
    }

    protected final void onDeactivate(final int n) {
        if (this.currentIndex == -1) {
            return;
        }
        final Player player;
        if ((player = (Player)getValue()) == null) {
            return;
        }
        try {
            if (player.getState() == 400) {
                player.stop();
            }
            if (player.getState() == 300) {
                player.deallocate();
            }
            player.close();
            value = null;
        } catch (Exception ex) {
            return;
        }
        this.currentIndex = -1;
    }

    protected final boolean prepareChange() {
        return this.currentIndex != -1 && ((Player)getValue()).getState() == 400;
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
