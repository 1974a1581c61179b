/*
 * Abstract plugin base giving subclasses a reified way to register an extension by type parameter
 * instead of a Class argument.
 */
package io.github.quatalor.deploy.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionContainer

abstract class BasePlugin : Plugin<Project> {
    /**
     * Member extension, so it can only be called inside BasePlugin or a subclass; the inner call
     * resolves to ExtensionContainer's own Class-taking create, not back to this one.
     */
    inline fun <reified T: Any> ExtensionContainer.create(name: String, vararg constructionArguments: Any): T {
        return this.create(name, T::class.java, *constructionArguments)
    }
}
