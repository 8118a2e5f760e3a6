import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A test's phone, stopped after the test, and a home folder for record stores that outlast one.
 */
public abstract class PhoneTestBase {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    Phone phone;

    @After
    public void stop() throws Exception {
        // Runs after every test, so each test must set phone.
        phone.stop();
    }
}
