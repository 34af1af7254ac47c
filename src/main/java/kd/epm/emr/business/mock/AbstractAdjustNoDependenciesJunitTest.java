/*
 * Base class for Mockito unit tests. It keeps static mocks and construction mocks in per-class
 * pools, so each class has at most one active mock of each kind, and it closes all of them after
 * every test. Helpers build spied MemberBean and DimensionBean objects whose ids come from the
 * parent's defaults. Another helper stubs AdjustDDLServiceHelper.queryEntryFormNum on the pooled
 * static mock.
 */
package kd.epm.emr.business.mock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.epbs.common.mock.plugin.EpbsJunitNoDependenciesTest;
import kd.epm.epbs.common.mock.plugin.EpbsModelJunitNoDependenciesTest;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;

import org.junit.After;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.stubbing.Stubber;

public abstract class AbstractAdjustNoDependenciesJunitTest extends EpbsModelJunitNoDependenciesTest {

	/**
	 * Keyed by the mocked class. Mockito rejects a second static mock of the same class on one
	 * thread, so callers reuse the pooled instance.
	 */
	protected final Map<Class<?>, AutoCloseable> mockStaticPool = new ConcurrentHashMap<>(16);

	private final Map<Class<?>, AutoCloseable> mockConstructionPool = new ConcurrentHashMap<>(16);

	//模型&调整方案entryForm
	public void mockAdjustDDL() {
		// Any two long arguments yield "default_EntryForm". The stub sits on the pooled mock, so
		// after() releases it.
		mockStaticInPool(AdjustDDLServiceHelper.class)
				.when(() -> AdjustDDLServiceHelper.queryEntryFormNum(ArgumentMatchers.anyLong(), ArgumentMatchers.anyLong()))
				.thenReturn("default_EntryForm");
	}

	//----------------------------------------------------- 严格规范的mock方法 -----------------------------------------------------//

	public Stubber doReturn(Object toBeReturned) {
		//lenient 相当于取消了严格模式，将宽容度调到最高，当具体测试方法里如果前面的步骤执行不到最后，就会抛出 UnnecessaryStubbingException 异常
		return Mockito.lenient().doReturn(toBeReturned);
	}

	/**
	 * The spy wraps a real MemberBean, so getters that are not stubbed keep their real behaviour.
	 * Both view id getters return the parent's default view id.
	 */
	public MemberBean mockMemberBean() {
		MemberBean memberBean = Mockito.spy(new MemberBean());
		doReturn(getDefaultViewId()).when(memberBean).getViewId();
		doReturn(getDefaultViewId()).when(memberBean).getViewGpId();
		return memberBean;
	}

	public DimensionBean mockDimensionBean() {
		// Through doReturn, getId gives the default dimension id and getNumber gives "_". Stubbing
		// this way avoids calling the real getters while stubbing.
		DimensionBean dimensionBean = Mockito.spy(new DimensionBean());
		doReturn(getDefaultDimensionId()).when(dimensionBean).getId();
		doReturn("_").when(dimensionBean).getNumber();
		return dimensionBean;
	}

	public <T> void mockConstructionInPool(Class<T> classToMock,
			MockedConstruction.MockInitializer<T> mockInitializer) {
		// The unchecked cast holds because the pool only stores the mock created for that same
		// class.
		MockedConstruction<T> oldConstruction = (MockedConstruction<T>) mockConstructionPool.get(classToMock);
		// An earlier construction mock for the class must be closed before a new one is made, or
		// Mockito refuses the second one.
		if (oldConstruction != null) {
			closeQuietly(oldConstruction);
		}

		mockConstructionPool.put(classToMock, Mockito.mockConstruction(classToMock, mockInitializer));
	}

	public <T> MockedStatic<T> mockStaticInPool(Class<T> classToMock) {
		// The first request creates the static mock. Later requests return the same instance, so
		// stubs added by different helpers build up on it.
		return (MockedStatic<T>) mockStaticPool.computeIfAbsent(classToMock, key -> Mockito.mockStatic(classToMock));
	}

	@After
	@Override
	public void after() {
		super.after();
		// Closing removes static and constructor interception. The pools are cleared afterwards so
		// the next test starts empty.
		mockStaticPool.values().forEach(EpbsJunitNoDependenciesTest::closeQuietly);
		mockConstructionPool.values().forEach(EpbsJunitNoDependenciesTest::closeQuietly);
		mockStaticPool.clear();
		mockConstructionPool.clear();
		pluginMock.close();
	}

}
