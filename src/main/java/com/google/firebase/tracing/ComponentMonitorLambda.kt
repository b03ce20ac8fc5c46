package com.google.firebase.tracing

import android.os.Trace
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory

// Runs the wrapped component's factory inside a trace section named after the component.
internal class ComponentMonitorLambda(
    private val name: String,
    private val component: Component<*>
) : ComponentFactory<Any?> {
    override fun create(container: ComponentContainer): Any? {
        try {
            Trace.beginSection(name)

            return component.factory.create(container)
        } finally {
            // In finally so the section is closed even when the factory throws, keeping begin and
            // end paired.
            Trace.endSection()
        }
    }
}
