package unnamed;

import javax.microedition.midlet.MIDlet;

/** The MIDlet the test harness (Emulator) starts, so MicroEmulator has a running MIDlet context. */
public class EmulatorMIDlet extends MIDlet {

    protected void startApp() {
        Emulator.started(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
