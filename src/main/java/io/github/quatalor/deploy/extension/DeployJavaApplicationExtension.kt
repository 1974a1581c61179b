/*
 * Adds a jar path, an argument list, a target path, a Java home and a dependency task name to the
 * inherited connection settings.
 */
package io.github.quatalor.deploy.extension

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

interface DeployJavaApplicationExtension : BaseExtension {
    val localJarPath: Property<String>
    val args: ListProperty<String>
    val deployPath: Property<String>
    /**
     * Holds a task name only; this interface does not wire any task dependency itself.
     */
    val dependsTaskName: Property<String>
    val javaHome: Property<String>
}
