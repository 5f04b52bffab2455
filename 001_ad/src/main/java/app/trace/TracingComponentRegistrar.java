package app.trace;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.g_2;
import com.google.firebase.components.m_2;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements m_2 {
	@Override
	public List<g_2<?>> a(ComponentRegistrar registrar) {
		List components = new ArrayList();

		// Components whose l() is null pass through unwrapped; the others are traced under that
		// value while their factory runs.
		for (g_2<?> component : registrar.getComponents()) {
			String name = component.l();
			if (name != null) {
				g_2 original = component;
				component = original.z(container -> {
					try {
						TraceSections.beginTrace(name);
						return original.k().a(container);
					} finally {
						TraceSections.endTrace();
					}
				});
			}

			components.add(component);
		}

		return components;
	}
}
