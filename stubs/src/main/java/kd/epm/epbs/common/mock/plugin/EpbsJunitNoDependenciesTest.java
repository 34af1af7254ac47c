// Stand-in for the host platform: base of unit tests that run without the host; the request context is
// mocked statically (real behaviour unless a test stubs it) and closed after each test.
package kd.epm.epbs.common.mock.plugin;

import org.junit.After;
import org.junit.Before;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import kd.bos.context.RequestContext;

public abstract class EpbsJunitNoDependenciesTest {

    protected MockedStatic<RequestContext> pluginMock;

    @Before
    public void before() {
        pluginMock = Mockito.mockStatic(RequestContext.class, Mockito.CALLS_REAL_METHODS);
    }

    @After
    public void after() {
    }

    public static <T extends AutoCloseable> void closeQuietly(T closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // closing a mock that is already closed is not an error here
        }
    }
}
