/*
 * Connection settings inherited by the deploy extensions below; Gradle supplies the
 * implementations of these abstract Property members.
 */
package io.github.quatalor.deploy.extension

import org.gradle.api.provider.Property

interface BaseExtension {
    val host: Property<String>
    val port: Property<Int>
    val username: Property<String>
    val password: Property<String>
}
