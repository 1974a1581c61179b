/*
 * A Gradle task that checks over SSH whether pods of a deployment appear in a Kubernetes
 * namespace. Its action validates the settings, builds a kubectl pipeline, passes it with the
 * connection settings to CommandLineUtils.exec, and prints either the matching rows or a
 * not-deployed notice.
 */
package io.github.quatalor.deploy.task

import io.github.quatalor.deploy.utils.CommandLineUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

open class SearchPodTask : DefaultTask() {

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
    lateinit var imageName: String

    @Input
    @Optional
    lateinit var deploymentName: String

    @Input
    var namespace: String = "default"

    @TaskAction
    fun getPodStatusAction() {
        if (this.host.isBlank()) {
            println("⚡⚡⚡⚡⚡⚡host can't be null or empty⚡⚡⚡⚡⚡⚡")
            return
        }
        if (this.password.isBlank()) {
            println("⚡⚡⚡⚡⚡⚡password can't be null or empty⚡⚡⚡⚡⚡⚡")
            return
        }
        if (this.imageName.isBlank()) {
            println("⚡⚡⚡⚡⚡⚡imageName can't be null or empty⚡⚡⚡⚡⚡⚡")
            return
        }
        // Only this check tests isInitialized, so an unset deploymentName prints the notice
        // instead of throwing. Each failed check returns early, and the task still finishes
        // without failing the build.
        if (!this::deploymentName.isInitialized || this.deploymentName.isBlank()) {
            println("⚡⚡⚡⚡⚡⚡deploymentName can't be null or empty⚡⚡⚡⚡⚡⚡")
            return
        }


        //查询k8s pod是否已经在运行
        val podStatusCommandLine = "kubectl get pods -n $namespace " +
                "| grep $deploymentName"

        // grep keeps every row that contains the name as a substring, so deploymentName "web"
        // prints rows for both "web-7f9c" and "web-api-1".
        val result = CommandLineUtils.exec(host, port, username, password, podStatusCommandLine)

        println("========================================================================================================================================\n")

        if (result.isNotBlank()) {
            println("🚩🚩🚩🚩🚩🚩${result}🚩🚩🚩🚩🚩🚩")
        } else {
            println("🚨🚨🚨🚨🚨🚨 Pod Is Not Running Or Application Is Not Deployed🚨🚨🚨🚨🚨🚨")
        }
        println("========================================================================================================================================")

    }

}
