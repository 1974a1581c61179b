package io.github.quatalor.deploy

import io.github.quatalor.deploy.extension.DeploymentExtension
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import javax.tools.ToolProvider
import kotlin.system.exitProcess

/**
 * The short host behind example/run: what `gradle TASK` does for example/build.gradle, and no more,
 * against the remote server below.
 */
fun main(args: Array<String>) {
    val project = exampleProject()
    val remote = project.extensions.getByType(DeploymentExtension::class.java)
    val done = runCatching {
        RemoteServer(remote.port.get(), remote.username.get(), remote.password.get()).use { runTask(project, args[0]) }
    }.onFailure { it.printStackTrace() }
    // Gradle's own worker threads would keep the JVM alive.
    exitProcess(if (done.isSuccess) 0 else 1)
}

/** The sample jar that deployJavaApp deploys, built once a run. */
val sampleJar by lazy {
    val classes = File("target/sample-classes")
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path, "example/SampleApp.java")
    java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
        "--create", "--file", "target/quatalor-sample-app-1.0.jar", "--main-class", "SampleApp", "-C", classes.path, ".")
    File("target/quatalor-sample-app-1.0.jar")
}

/** Builds the sample jar if this run has not, then applies example/build.gradle to a new project. */
fun exampleProject(): Project {
    sampleJar
    val project = ProjectBuilder.builder().withProjectDir(File("example"))
        .withGradleUserHomeDir(File("target/gradle-home")).build()
    project.apply(mapOf("from" to "build.gradle"))
    return project
}

/** Realizes the task as the plugin registered it and runs its actions; returns what they printed. */
fun runTask(project: Project, name: String): String {
    val task = project.tasks.getByName(name)
    return printed { task.actions.forEach { it.execute(task) } }
}

/**
 * Runs the block, printing as it goes, and returns what it printed to System.out. As under Gradle,
 * System.err survives close(): hutool's JschUtil.exec hands it to JSch, which closes it.
 */
fun printed(block: () -> Unit): String {
    val out = System.out
    val err = System.err
    val printed = ByteArrayOutputStream()
    System.setOut(PrintStream(object : OutputStream() {
        override fun write(b: Int) = out.write(b).also { printed.write(b) }
    }, true))
    System.setErr(object : PrintStream(err, true) {
        override fun close() = flush()
    })
    try {
        block()
    } finally {
        System.setOut(out)
        System.setErr(err)
    }
    return printed.toString()
}

/**
 * The remote Linux server: Apache MINA SSHD on 127.0.0.1 with password authentication, each exec
 * command run through /bin/bash -c with this process's environment (stubs/ first on PATH), and SFTP.
 * Its host key goes into .ssh/known_hosts under a user.home inside target/.
 */
class RemoteServer(port: Int, username: String, password: String) : AutoCloseable {
    private val server = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        passwordAuthenticator = PasswordAuthenticator { user, pass, _ -> user == username && pass == password }
        commandFactory = CommandFactory { channel, command ->
            // as given: ProcessShellFactory would run /bin/sh -c instead
            object : ProcessShellFactory(command, "/bin/bash", "-c", command) {
                override fun resolveEffectiveCommand(channel: ChannelSession, raw: String, elements: List<String>) = elements
            }.createShell(channel)
        }
        subsystemFactories = listOf(SftpSubsystemFactory())
        start()
    }
    val port get() = server.port

    init {
        val home = File("target/home").absoluteFile
        System.setProperty("user.home", home.path)
        File(home, ".ssh").mkdirs()
        val key = server.keyPairProvider.loadKeys(null).first().public
        File(home, ".ssh/known_hosts").writeText("[127.0.0.1]:${server.port} ${PublicKeyEntry.toString(key)}\n")
    }

    override fun close() = server.stop()
}
