/*
 * Replaces a Docker container named after the image by running docker on the local machine. It
 * first checks that the image name and version are set. It then force-removes any container with
 * that name and starts a detached container from prefix/name:version that runs bash. Finally it
 * prints whatever docker run wrote to standard output as the container ID.
 */
package io.github.quatalor.deploy.task

import java.io.BufferedReader
import java.io.InputStreamReader

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

open class DeployToDockerTask : DefaultTask() {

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
    lateinit var imagePrefix: String

    @Input
    @Optional
    lateinit var imageName: String

    @Input
    @Optional
    lateinit var imageVersion: String

    @TaskAction
    fun deployToDockerAction() {
        // A blank name or version only prints a message and returns, so the task ends without
        // failing the build.
        if (imageName.isBlank()) {
            println("imageName can't be null or empty")
            return
        }
        if (imageVersion.isBlank()) {
            println("imageVersion can't be null or empty")
            return
        }
        println("Start Deploy To Docker...")
        // Removes the container of an earlier deploy, which holds the name.
        runtimeExec("docker rm -f $imageName")
        // For example, prefix "repo", name "app" and version "1.0" run image "repo/app:1.0" in a
        // container named "app".
        val commandLine = "docker run -itd --name $imageName $imagePrefix/$imageName:$imageVersion bash"
        val result = runtimeExec(commandLine)

        println("========================================================================================================================================")
        // With -d, docker run prints the new container ID on standard output. Error text goes to
        // standard error, which runtimeExec never reads, so an empty result means nothing came on
        // standard output.
        if (result.isNotEmpty()) {
            println("Deploy Container ID: $result")
        } else {
            println("Deploy Fail!!!")
        }
        println("========================================================================================================================================")
    }

    // runs the command locally and returns its standard output
    private fun runtimeExec(commandLine: String): String {
        // Runtime.exec splits the string on whitespace and starts no shell, so quotes, pipes and
        // redirects are passed to docker as literal arguments.
        val ps = Runtime.getRuntime().exec(commandLine)
        val inputStream = ps.inputStream
        val br = BufferedReader(InputStreamReader(inputStream))
        val sb = StringBuilder()
        // Reads standard output to end of stream before waiting for the process. Each line gets
        // "\n", so non-empty output ends with a newline.
        while (true) {
            val line = br.readLine() ?: break
            sb.append(line + "\n")
        }
        ps.waitFor()
        inputStream.close()
        br.close()
        ps.destroy()
        return sb.toString()
    }
}
