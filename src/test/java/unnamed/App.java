package unnamed;

/**
 * Test fixture: starts the program as MyWay does on the emulated phone (one program a test JVM: surefire
 * forks a JVM per test class). start() returns at the licence gate; startBehindGate() then starts the engines
 * and the main view, as the registration view does once a licence is valid (DECISIONS 11: tests begin after
 * the gate, the gate itself is not passed).
 */
public final class App {

    private App() {
    }

    /** Starts MyWay and waits until it stands at the licence gate (the registration view). */
    public static void start() throws Exception {
        Emulator.start(AppMIDlet.class.getName());
        waitFor(new Condition() {
            public boolean met() {
                // A non-null overlay is taken as the registration view being shown.
                return ViewManager.getOverlay() != null;
            }
        }, 30000, "the licence gate (registration view)");
    }

    /** Starts MyWay, then the engines and views behind the gate, and waits for the main menu. */
    public static void startBehindGate() throws Exception {
        start();
        // Called on the test thread, in place of the registration view after a valid licence.
        EngineManager.getInstance().startEngines();
        waitFor(new Condition() {
            public boolean met() {
                return ViewManager.isMainViewActive();
            }
        }, 30000, "the main view");
    }

    /** Waits until the view manager's command thread waits for the next command. */
    public static void commandsDone() throws Exception {
        waitFor(new Condition() {
            public boolean met() {
                // Finds the thread whose stack holds ViewManager.run; it is idle when it also sits
                // in IntRingBuffer.take in state WAITING. With no such thread the result is false.
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    boolean run = false, take = false;
                    StackTraceElement[] st = e.getValue();
                    for (int i = 0; i < st.length; i++) {
                        run |= st[i].getClassName().equals(ViewManager.class.getName()) && st[i].getMethodName().equals("run");
                        take |= st[i].getClassName().equals(IntRingBuffer.class.getName()) && st[i].getMethodName().equals("take");
                    }
                    if (run) {
                        return take && e.getKey().getState() == Thread.State.WAITING;
                    }
                }
                return false;
            }
        }, 10000, "the view manager idle");
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls the condition every 50 ms until it holds; fails after three times timeoutMs (room for a slow, loaded
     * CI machine: a wait that is met returns at once), printing every thread's stack.
     */
    public static void waitFor(Condition c, long timeoutMs, String what) throws Exception {
        // The deadline is three times the given timeout, e.g. 30000 ms waits up to 90 s.
        long deadline = System.currentTimeMillis() + 3 * timeoutMs;
        // The condition is tested before the first sleep, so a wait already met returns at once;
        // exceptions from met propagate.
        while (!c.met()) {
            if (System.currentTimeMillis() > deadline) {
                // Every thread's stack goes to stderr before failing, to show where the program
                // hangs.
                java.util.Map<Thread, StackTraceElement[]> all = Thread.getAllStackTraces();
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : all.entrySet()) {
                    System.err.println("thread " + t.getKey().getName() + " " + t.getKey().getState());
                    for (StackTraceElement e : t.getValue()) {
                        System.err.println("    at " + e);
                    }
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
