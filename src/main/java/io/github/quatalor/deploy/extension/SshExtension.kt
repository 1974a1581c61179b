/*
 * Adds a single command-line setting to the inherited connection settings.
 */
package io.github.quatalor.deploy.extension

import org.gradle.api.provider.Property

interface SshExtension : BaseExtension {
    val commandLine: Property<String>
}
