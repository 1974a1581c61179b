/*
 * Adds a command line, image prefix, name and version, deployment name, namespace and dependency
 * task name to the connection settings.
 */
package io.github.quatalor.deploy.extension

import org.gradle.api.provider.Property

interface DeploymentExtension : BaseExtension {
    val commandLine: Property<String>
    val imagePrefix: Property<String>
    val imageName: Property<String>
    val imageVersion: Property<String>
    val deploymentName: Property<String>
    val namespace: Property<String>
    val dependsTaskName: Property<String>
}
