package unnamed;

/** The program itself (MyWay) as the test harness starts it: it only tells the harness that it exists. */
public class AppMIDlet extends fi.jalravia.myway.MyWay {

    /**
     * Runs after MyWay's own constructor, so the harness is handed an instance that is already
     * built.
     */
    public AppMIDlet() {
        Emulator.started(this);
    }
}
