package unnamed;

import java.util.Vector;

public class Progress {
    private static int maxValue = 100;
    private static final Progress DEFAULT = new AudioPlayer();
    private int total;
    protected boolean changed = false;
    protected Object value;
    protected int currentIndex = -1;
    protected int step = 1;

    private boolean enabled = true;

    private Game owner;

    public final static Progress getFont() {

    	return DEFAULT;

    }

    public final int getBaseline() {

    	return this.total * 100 / Progress.maxValue;

    }

    public final void isLoaded(int index) {

    	if(this.enabled) {
    		this.prepareChange();
    		this.onDeactivate(this.currentIndex); // deactivate previous progress
    		this.load(index);
    		this.onActivate(index); // activate new progress
    	}

    }

     public void load(int index) {

    	if(this.currentIndex == index) {return;}
    	final int whichProgress = index;
    	
    	this.value = this.createFromData(Game.readBytesFor(whichProgress));
    	

    }

    protected Progress() {
    	this.total = Progress.maxValue;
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

    /** Deactivates the current progress bar.
    */
    public final void deactivate() {
    	if(this.currentIndex == -1) {
    		return;
    	}

        this.onDeactivate(this.currentIndex);
    }

    /**
    * Enables or disables progress bars; disabling deactivates the current one.
    * @param enabled new state
    */
    public final void setEnabled(final boolean enabled) {
    	this.enabled = enabled;
    	if (!this.enabled)
    		this.deactivate();
    }

    /** Check if progress bar is enabled.
    * @return True if progress bar is enabled, false otherwise.
    */
    public final boolean isEnabled() {

    	return this.enabled;

    }

    public final void setOwner(Game owner) {
    	this.owner = owner;
    }

    protected boolean prepareChange() {
    	return false;
    }

    /**
    * Called when a progress bar needs to be activated.
    * @param index index of progress bar to activate.
    */
    protected void onActivate(int index) {}

    protected final Object getValue() {
    	return this.value;
    }

    /**
    * Called when a progress bar needs to be deactivated.
    * @param index index of progress bar to deactivate.
    */
    protected void onDeactivate(int index) {}
}
