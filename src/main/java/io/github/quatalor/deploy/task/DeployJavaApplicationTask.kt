/*
 * Deploys a jar to a remote Linux host over SSH as a Gradle task. It creates the deploy directory,
 * uploads the jar by SFTP, and kills processes whose command line matches the jar's base name. It
 * then prints the remote Java version and starts the jar in the background with nohup. Every
 * remote command runs on one JSch session that is opened first and closed last, and the lateinit
 * properties must be set before the action runs.
 */
package io.github.quatalor.deploy.task

import cn.hutool.core.util.CharsetUtil
import cn.hutool.extra.ssh.JschUtil

import io.github.quatalor.deploy.utils.SFTPUploader

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

open class DeployJavaApplicationTask : DefaultTask() {

    @Input
    @Optional
    lateinit var host: String

    @Input
    var port: Int = 22

    @Input
    var username: String = "root"

    @Input
    @Optional
    lateinit var password: String

    @Input
    @Optional
    lateinit var localJarPath: String

    @Input
    @Optional
    lateinit var args: MutableList<String>

    @Input
    @Optional
    lateinit var deployPath: String

    @Input
    @Optional
    lateinit var javaHome: String

    @TaskAction
    fun sshAction() {
        // Takes the text after the last "/" and adds ".jar" when it is missing, e.g.
        // "build/libs/app-1.0" gives "app-1.0.jar". The start command expects the file at
        // deployPath/jarName.
        val jarName =
            if (localJarPath.endsWith(".jar")) {
                localJarPath.substring(localJarPath.lastIndexOf("/") + 1)
            } else {
                "${localJarPath.substring(localJarPath.lastIndexOf("/") + 1)}.jar"
            }
        if (javaHome.isBlank()) {
            javaHome = ""
        }
        // Drops one trailing slash so "$javaHome/bin/java" has no double slash, e.g. "/opt/jdk/"
        // becomes "/opt/jdk". An empty javaHome gives "/bin/java".
        if (javaHome.endsWith("/")) {
            javaHome = javaHome.substring(0, javaHome.length - 1)
        }
        // Keeps the text before the last "-", e.g. "app-1.0.jar" gives "app", so the kill below
        // matches any running version. A name with no "-" is kept whole.
        val onlyJarName = jarName.substringBeforeLast("-")
        // Each entry later gets a "-D" prefix, so entries are written as key=value. When none are
        // given, this one default property is added.
        if (args.isEmpty()) {
            args.add("java.security.egd=file:/dev/./urandom")
        }
        // For example, ["a=1", "b=2"] gives "-Da=1 -Db=2 " with a trailing space.
        var argsStr = ""
        for (arg in args) {
            argsStr += "-D${arg} "
        }
        // new session
        val session = JschUtil.getSession(host, port, username, password)
        // create deploy Path
        JschUtil.exec(session, "mkdir -p $deployPath", CharsetUtil.CHARSET_UTF_8)

        // upload jar to linux
        SFTPUploader.uploadFile(session, localJarPath, deployPath)

        // stop java app
        JschUtil.exec(
            session,
            "ps -ef | grep $onlyJarName | grep -v grep | awk '{print $2}' | xargs kill -9",
            CharsetUtil.CHARSET_UTF_8
        )

        // source /etc/profile
        JschUtil.exec(session, "source /etc/profile", CharsetUtil.CHARSET_UTF_8)

        // show java version
        println("================================= Current Java Version  =================================")
        JschUtil.exec(session, "$javaHome/bin/java -version", CharsetUtil.CHARSET_UTF_8)

        println("================================= Deploy Java Application =================================")
        // The properties go before the jar path, so they become JVM system properties rather than
        // program arguments. Output and errors go to deployPath/nohup.log, and the trailing "&"
        // lets exec return at once.
        val runJavaAppCommandLine =
            "nohup $javaHome/bin/java -jar $argsStr $deployPath/$jarName > $deployPath/nohup.log 2>&1 &"
        JschUtil.exec(session, runJavaAppCommandLine, CharsetUtil.CHARSET_UTF_8)

        // close session
        JschUtil.close(session)

        println("================================= 🚩🚩🚩Finish deploy  =================================")
    }
}
