package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

import backend.StubBackend;

/**
 * The host for the app's tests and the start command: Robolectric, with the stand-in backend running
 * (once per JVM, on the port -Dbackend.port names, 18502 by default) and serving the station a test
 * names with {@link Station} (else -Dstation, else "full") before the app starts. Each test method
 * gets a sandbox of its own, so the app's static state starts fresh, as in a new process.
 */
public class AppRunner extends RobolectricTestRunner {

    /**
     * Started once per JVM and shared by all test classes; it is never stopped here, and its
     * threads are daemons, so the JVM can still exit.
     */
    private static StubBackend backend;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The lock lets only the first runner start the backend: a second start on the same port
        // would throw.
        synchronized (AppRunner.class) {
            if (backend == null) {
                backend = StubBackend.start(Integer.parseInt(System.getProperty("backend.port", "18502")), "full");
            }
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // No class has this name. It only makes each method's configuration unique, so
        // Robolectric, which reuses a sandbox for equal configurations, builds a new one.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("host.sandbox." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Station station = method.getAnnotation(Station.class);
        if (station == null) station = method.getDeclaringClass().getAnnotation(Station.class);
        // A method's annotation wins over its class's. The property is set before the app starts
        // because the backend reads it at each config request.
        System.setProperty("stubs.station", station != null ? station.value() : System.getProperty("station", "full"));
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
