package unnamed;

import java.util.Vector;

/**
 * Playback base whose hooks a subclass overrides. getInstance always returns the same shared
 * AudioPlayer.
 */
public class Progress {
    private static int maxVolume = 100;
    private static final Progress DEFAULT = new AudioPlayer();
    private int volume;
    protected boolean changed = false;
    protected Object value;
    protected int currentIndex = -1;
    protected int loopCount = 1;

    private boolean enabled = true;

    private Game owner;

    public final static Progress getInstance() {

    	return DEFAULT;

    }

    public final int getVolume() {

    	// Percentage of maxVolume; a new instance reports 100.
    	return this.volume * 100 / Progress.maxVolume;

    }

    public final void play(int index) {

    	// Does nothing while disabled. The current sound is stopped before the next one is loaded
    	// and started.
    	if(this.enabled) {
    		this.isPlaying();
    		this.onDeactivate(this.currentIndex); // stop the previous sound
    		this.load(index);
    		this.onActivate(index); // start the new sound
    	}

    }

     public void load(int index) {

    	// The same index as currentIndex skips re-reading the data.
    	if(this.currentIndex == index) {return;}
    	
    	this.value = this.createFromData(Game.readBytesFor(index));
    	

    }

    protected Progress() {
    	this.volume = Progress.maxVolume;
    	new Vector();
    	this.owner = null;

    }

    /**
    * Builds the value for the given resource data.
    * @param data raw resource data
    */
    protected Object createFromData(byte[] data) {

    	return null;

    }

    /** Stops the current sound.
    */
    public final void deactivate() {
    	// With nothing current, the stop hook is not called.
    	if(this.currentIndex == -1) {
    		return;
    	}

        this.onDeactivate(this.currentIndex);
    }

    /**
    * Enables or disables sound; disabling stops the current sound.
    * @param enabled new state
    */
    public final void setEnabled(final boolean enabled) {
    	this.enabled = enabled;
    	if (!this.enabled)
    		this.deactivate();
    }

    /** Check if sound is enabled.
    * @return True if sound is enabled, false otherwise.
    */
    public final boolean isEnabled() {

    	return this.enabled;

    }

    public final void setOwner(Game owner) {
    	this.owner = owner;
    }

    protected boolean isPlaying() {
    	return false;
    }

    /**
    * Called when a sound needs to be started.
    * @param index index of the sound to start.
    */
    protected void onActivate(int index) {}

    protected final Object getValue() {
    	return this.value;
    }

    /**
    * Called when a sound needs to be stopped.
    * @param index index of the sound to stop.
    */
    protected void onDeactivate(int index) {}
}
