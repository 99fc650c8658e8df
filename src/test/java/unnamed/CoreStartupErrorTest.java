package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Job 3: a phone without a file system root ends the start in MyWay's startup error alert with its message. */
public class CoreStartupErrorTest {

    /** MyWay on a phone whose memory card and phone memory roots are gone. */
    public static class NoRootMIDlet extends fi.jalravia.myway.MyWay {
        public NoRootMIDlet() {
            // File.delete removes only an empty folder, so both roots must be empty when this
            // runs. Both are gone before MyWay looks for a data folder.
            new File(Emulator.fileRoot, "C:").delete();
            new File(Emulator.fileRoot, "E:").delete();
            Emulator.started(this);
        }
    }

    @Test
    public void noFileSystemRootShowsStartupErrorAlert() throws Exception {
        Emulator.start(NoRootMIDlet.class.getName());
        final Displayable[] shown = new Displayable[1];
        App.waitFor(new App.Condition() {
            public boolean met() {
                // The assignment keeps the alert that met the condition, so the assertions read
                // the same object.
                return (shown[0] = Emulator.display().getCurrent()) instanceof Alert;
            }
        }, 30000, "the startup error alert");
        Alert alert = (Alert) shown[0];
        assertEquals("Startup error", alert.getTitle());
        assertEquals("Data directory not found or device not supported.", alert.getString());
        // No registration view was built: the start ended before the gate.
        assertNull(ViewManager.getOverlay());
    }
}
