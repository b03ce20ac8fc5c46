/*
 * Returns a registrar's components with each named one given a factory that runs the original
 * inside a trace section named after it; unnamed ones pass through unchanged, in the same order.
 */
package com.google.firebase.tracing

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRegistrarProcessor

class ComponentMonitor : ComponentRegistrarProcessor {
    override fun processRegistrar(registrar: ComponentRegistrar): List<Component<*>> {
        return registrar.components.map { component ->
            val name = component.name
            if (name != null) {
                @Suppress("UNCHECKED_CAST")
                val typedComponent = component as Component<Any?>
                // The wrapper holds this component and calls its existing factory.
                typedComponent.withFactory(ComponentMonitorLambda(name, typedComponent))
            } else {
                component
            }
        }
    }
}
