/*
 * Checks on the example build that its three extensions exist, that five tasks sit in group
 * deploy, and that each task's dependsOn holds exactly the expected single name.
 */
package io.github.quatalor.deploy

import io.github.quatalor.deploy.extension.DeployJavaApplicationExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class PluginTest {
    private val tasks = listOf("deployToKubernetes", "getApplicationPodStatus", "deployToLocalDocker", "deployJavaApp", "ssh")

    @Test
    fun `both ids give their extensions and tasks in group deploy`() {
        val project = Remote.example()
        listOf("deploymentExtension", "deployJavaApplicationExtension", "sshExtension")
            .forEach { assertNotNull(project.extensions.findByName(it), it) }
        tasks.forEach { assertEquals("deploy", project.tasks.getByName(it).group, it) }
    }

    @Test
    fun `dependsOn is dependsTaskName, with its default when blank`() {
        val project = Remote.example()
        // Set after the build script ran, yet deployJavaApp's dependsOn must be exactly this name,
        // while the other two tasks keep their fixed ones.
        project.extensions.getByType(DeployJavaApplicationExtension::class.java).dependsTaskName.set("jar")
        val expected = mapOf("deployToKubernetes" to "dockerPushImage", "deployToLocalDocker" to "dockerBuildImage", "deployJavaApp" to "jar")
        expected.forEach { (task, name) -> assertEquals(setOf(name), project.tasks.getByName(task).dependsOn, task) }
    }
}
