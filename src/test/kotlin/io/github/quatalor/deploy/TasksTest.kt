/*
 * Runs the example build's tasks against one shared local SSH server and checks what they printed
 * and the state files they changed. Remote starts that server once and hands out fresh projects
 * pointed at its port. Before each test, the cluster state file named by KUBECTL_STATE is
 * rewritten, the DOCKER_STATE file is deleted and target/deploy is removed, so no test sees
 * another's results.
 */
package io.github.quatalor.deploy

import io.github.quatalor.deploy.extension.DeployJavaApplicationExtension
import io.github.quatalor.deploy.extension.DeploymentExtension
import io.github.quatalor.deploy.extension.SshExtension
import io.github.quatalor.deploy.task.DeployToKubernetesTask
import io.github.quatalor.deploy.task.SearchPodTask
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

/** The example's remote server, shared by the tests, and the example build pointed at it. */
object Remote {
    /**
     * Port 0 takes a free port, read back through server.port; the object starts on first use, so
     * every test in the JVM shares this one server.
     */
    val server = RemoteServer(0, "deploy", "example-password")

    /**
     * A new project on each call keeps one test's changes out of the next; the build script cannot
     * know the chosen port, so all three extensions are set to it here.
     */
    fun example(): Project = exampleProject().also { project ->
        listOf(DeploymentExtension::class.java, DeployJavaApplicationExtension::class.java, SshExtension::class.java)
            .forEach { project.extensions.getByType(it).port.set(server.port) }
    }
}

class TasksTest {
    /**
     * A missing KUBECTL_STATE variable makes this throw when the test class is created.
     */
    private val cluster = File(System.getenv("KUBECTL_STATE"))
    private val deployPath = File("target/deploy")

    @BeforeEach
    fun freshState() {
        // Two namespaces, and a deployment demo in work with counts 1 1 and image tag 1.0.0; the
        // scaling test below treats the second count as available pods.
        cluster.writeText("namespace default\nnamespace work\ndeployment work demo 1 1 quatalor/demo:1.0.0\n")
        File(System.getenv("DOCKER_STATE")).delete()
        deployPath.deleteRecursively()
    }

    private fun deployment(project: Project) = project.extensions.getByType(DeploymentExtension::class.java)

    @Test
    fun `deployToKubernetes sets the image and prints the rollout status`() {
        val printed = runTask(Remote.example(), "deployToKubernetes")
        assertTrue("deployment \"demo\" successfully rolled out" in printed, printed)
        // The image tag moves from 1.0.0 to 1.1.0 in place.
        assertTrue("deployment work demo 1 1 quatalor/demo:1.1.0" in cluster.readText())
    }

    @Test
    fun `deployToKubernetes scales a deployment with no available pod first`() {
        cluster.writeText("namespace work\ndeployment work demo 1 0 quatalor/demo:1.0.0\n")
        val printed = runTask(Remote.example(), "deployToKubernetes")
        assertTrue("deployment.apps/demo scaled" in printed, printed)
        // Expected: the available count goes from 0 to 1 and the tag from 1.0.0 to 1.1.0.
        assertEquals("namespace work\ndeployment work demo 1 1 quatalor/demo:1.1.0\n", cluster.readText())
    }

    @Test
    fun `deployToKubernetes stops at a missing namespace, a missing pod or a blank imageVersion`() {
        val cases = mapOf<String, (Project) -> Unit>(
            "Namespace other ==> Not Exists" to { deployment(it).namespace.set("other") },
            "Deployment api ==> Not Exists" to { deployment(it).deploymentName.set("api") },
            "imageVersion can't be null or empty" to { deployment(it).imageVersion.set(" ") },
        )
        for ((message, change) in cases) {
            val before = cluster.readText()
            val printed = runTask(Remote.example().also(change), "deployToKubernetes")
            assertTrue(message in printed, printed)
            // The state file must match its earlier text, so each check stops the task before it
            // changes the cluster.
            assertEquals(before, cluster.readText())
        }
    }

    @Test
    fun `getApplicationPodStatus prints the pod rows, or that nothing is deployed`() {
        assertTrue(Regex("demo-1 +1/1 +Running").containsMatchIn(runTask(Remote.example(), "getApplicationPodStatus")))
        val project = Remote.example().also { deployment(it).namespace.set("default") }
        // The default namespace holds no deployment in the state file, so there are no pod rows to
        // print.
        assertTrue("Pod Is Not Running Or Application Is Not Deployed" in runTask(project, "getApplicationPodStatus"))
    }

    @Test
    fun `deployToLocalDocker prints the container id, also when it redeploys under the same name`() {
        // DOCKER_STATE is only reset before each test, so the second run meets the container the
        // first one left.
        repeat(2) {
            val printed = runTask(Remote.example(), "deployToLocalDocker")
            assertTrue(Regex("Deploy Container ID: [0-9a-f]{64}").containsMatchIn(printed), printed)
        }
    }

    @Test
    fun `deployToLocalDocker fails on a bad image reference and stops at a blank imageName`() {
        // Docker repository names must be lowercase, so Docker rejects Demo, unlike the blank name
        // below, which the task's own check catches.
        val upper = Remote.example().also { deployment(it).imageName.set("Demo") }
        assertTrue("Deploy Fail!!!" in runTask(upper, "deployToLocalDocker"))
        val project = Remote.example().also { deployment(it).imageName.set("") }
        assertTrue("imageName can't be null or empty" in runTask(project, "deployToLocalDocker"))
    }

    private fun assertDeployed(args: List<String>, vararg properties: String, jar: File = sampleJar) {
        val project = Remote.example()
        val extension = project.extensions.getByType(DeployJavaApplicationExtension::class.java)
        extension.args.set(args)
        extension.localJarPath.set(jar.absolutePath)
        runTask(project, "deployJavaApp")
        assertTrue(File(deployPath, jar.name).isFile)
        val log = File(deployPath, "nohup.log")
        val started = { log.isFile && properties.all { it in log.readText() } }
        // The app runs in the background, so poll its log up to 100 times at 100 ms, about 10
        // seconds, until every expected property line is there.
        repeat(100) { if (!started()) Thread.sleep(100) }
        assertTrue(started(), properties.joinToString())
    }

    @Test
    fun `deployJavaApp uploads the jar and starts it with the egd default when args is empty`() {
        assertDeployed(listOf(), "java.security.egd=file:/dev/./urandom")
    }

    @Test
    fun `deployJavaApp passes each args entry as a system property`() {
        assertDeployed(listOf("app.a=1", "app.b=2"), "app.a=1", "app.b=2")
    }

    @Test
    fun `deployJavaApp deploys a jar whose name has no hyphen`() {
        val jar = sampleJar.copyTo(File("target/quatalorsample.jar"), true)
        assertDeployed(listOf(), "java.security.egd=file:/dev/./urandom", jar = jar)
    }

    @Test
    fun `the pod tasks, registered without deploymentName, say it is missing`() {
        val project = Remote.example()
        // Made with create instead of through the plugin, so deploymentName is never set.
        val search = project.tasks.create("bareSearch", SearchPodTask::class.java).apply { host = "127.0.0.1"; password = "x"; imageName = "demo" }
        val deploy = project.tasks.create("bareDeploy", DeployToKubernetesTask::class.java)
            .apply { host = "127.0.0.1"; password = "x"; imageName = "demo"; imageVersion = "1.1.0" }
        listOf(search, deploy).forEach { assertTrue("deploymentName can't be null or empty" in runTask(project, it.name), it.name) }
    }

    @Test
    fun `ssh prints the command's output, and a wrong password fails the task`() {
        val project = Remote.example()
        // The dollar sign is escaped so the remote bash does the sum; remote-42 in the output
        // shows the command ran in a shell.
        project.extensions.getByType(SshExtension::class.java).commandLine.set("echo remote-\$((40 + 2))")
        assertTrue("remote-42" in runTask(project, "ssh"))
        val wrong = Remote.example().also { it.extensions.getByType(SshExtension::class.java).password.set("wrong") }
        assertThrows<Exception> { runTask(wrong, "ssh") }
    }

    @Test
    fun `the example's ScpTask uploads its file`() {
        // Deleted first so a file left by an earlier run cannot pass the check; the server runs on
        // this machine, so the upload lands on the local disk.
        val uploaded = File("target/SampleApp.java").apply { delete() }
        runTask(Remote.example(), "upload")
        assertEquals(File("example/SampleApp.java").readText(), uploaded.readText())
    }
}
