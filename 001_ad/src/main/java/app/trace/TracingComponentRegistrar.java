package app.trace;

import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
	@Override
	public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
		List<Component<?>> components = new ArrayList<>();

		// Components whose getName() is null pass through unwrapped; the others are traced under that
		// value while their factory runs.
		for (Component<?> component : registrar.getComponents()) {
			String name = component.getName();
			if (name != null) {
				Component original = component;
				component = original.withFactory(container -> {
					try {
						TraceSections.beginTrace(name);
						return original.getFactory().create(container);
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
