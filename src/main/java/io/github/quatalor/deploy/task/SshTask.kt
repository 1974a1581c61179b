/*
 * A Gradle task that runs one configured command on a remote host over SSH with password login and
 * prints the standard output it captures; port and username default to 22 and root.
 */
package io.github.quatalor.deploy.task

import io.github.quatalor.deploy.utils.CommandLineUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

open class SshTask : DefaultTask(){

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
    lateinit var commandLine: String

    @TaskAction
    fun sshAction(){
        val result = CommandLineUtils.exec(host, port, username, password, commandLine)
        println(result)
    }
}
