package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public Game scene;
    
    public boolean sceneCreated = false;
    public long keyTimes[] = new long[ 16 ];
    
    @Override
    protected final void paint ( final Graphics graphics ) {
        // Nothing is drawn before a scene exists or while the MIDlet is paused.
        if ( scene == null || SDKMIDlet.instance.paused ) return;
         
        try {
            scene.paint ( graphics );
        } catch ( final Exception e ) {
            // Exceptions from render are caught so one bad frame does not end painting.
            e.getClass ( ).toString ( );
        }
    }
    
    @Override
    protected final void hideNotify ( ) {
        SDKMIDlet.instance.pause ( );
    }
    
    @Override
    protected final void showNotify ( ) {
        SDKMIDlet.instance.resume ( );
    }
    
    /**
     * Fixed screen size; the layout code assumes 128x160.
     */
    @Override
    public final int getWidth ( ) {
        return 128;
    }
    
    @Override
    public final int getHeight ( ) {
        return 160;
    }
    
    public int[] keyTypes = new int[16];
    private int[] keyCodes = new int[16];
    
    public int writeIndex = 0;
    public int readIndex = 0;

    @Override
    protected final void keyPressed (final int keyCode) {
        // Timestamps exclude time spent paused.
        enqueueKey (1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
    }
    
    @Override
    protected final void keyReleased (final int keyCode) {
        enqueueKey (2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
    }
    
    // ring buffer of 16 key events; the oldest is dropped when it is full
    private void enqueueKey (final int type, final int code, final long t) {
        final int slot = writeIndex++;
        if (writeIndex == 16)
            writeIndex = 0;
        
        // When full, the read index moves on so the newest event overwrites the oldest.
        if (writeIndex == readIndex) {
            readIndex++;
            if (readIndex == 16)
                readIndex = 0;
        }
        
        keyTypes [slot] = type;
        keyCodes [slot] = code;
        keyTimes [slot] = t;
    }
    
    public final int pollKey() {
        if (readIndex == writeIndex) return 0;
        // Types 3 and 4 carry a value that is already mapped and returned as stored.
        if (keyTypes [readIndex] == 3 || keyTypes [readIndex] == 4) return keyCodes [readIndex];

        int keyCode = keyCodes [readIndex];
        switch (keyCode) {
            // Digits map to single bits: '0' gives 128 and '9' gives 65536.
            case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9: return 128 << keyCode - KEY_NUM0;
            case KEY_STAR: return 131072;
            case KEY_POUND: return 262144;
        }

        switch (keyCode) {
            // Codes 1 to 7 and their negatives map to bits 1 to 64.
            case -1: case 1: return 1;
            case -2: case 2: return 2;
            case -3: case 3: return 4;
            case -4: case 4: return 8;
            case -5: case 5: return 16;
            case -6: case 6: return 32;
            case -7: case 7: return 64;
        }

        return 0;
    }
    
    /**
     * Consumes the event that pollKey returned; pollKey does not advance by itself.
     */
    public final void advanceRead() {
        readIndex++;
        if (readIndex == 16)
            readIndex = 0;
    }
    
    public final boolean hasKeys () {
        return writeIndex != readIndex;
    }
    
}
