package unnamed;
import static org.junit.Assert.*;
import org.junit.Test;
public class AppStartTest {
    @Test public void reachesMainViewBehindGate() throws Exception {
        App.startBehindGate();
        assertNotNull(ViewManager.getMainView());
        assertFalse(ExpiryDate.isValid());
    }
}
