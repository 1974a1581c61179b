/*
 * Checks the required inputs, then runs a fixed sequence of kubectl commands through
 * CommandLineUtils.exec, each time with the same host, port, username and password. The namespace
 * is confirmed first, then a pod matching deploymentName. The deployment is scaled to one replica
 * if none are available, then its image is set and the rollout status is printed. Each check that
 * fails prints a message and returns normally, so the Gradle build does not fail.
 */
package io.github.quatalor.deploy.task

import io.github.quatalor.deploy.entity.KubernetesNamespaceEntity
import io.github.quatalor.deploy.utils.CommandLineUtils
import io.github.quatalor.deploy.utils.DataUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
Deploy To Kubernetes
 */
open class DeployToKubernetesTask : DefaultTask() {

    @Input
    @Optional
    lateinit var host: String

    /**
     * Used for every exec call, together with username and password.
     */
    @Input
    var port: Int = 22

    @Input
    var username: String = "root"

    @Input
    @Optional
    lateinit var password: String

    @Input
    @Optional
    var commandLine = ""

    @Input
    @Optional
    lateinit var imagePrefix: String

    @Input
    @Optional
    lateinit var imageName: String

    @Input
    @Optional
    lateinit var imageVersion: String

    @Input
    @Optional
    lateinit var deploymentName: String

    /**
     * Used as the -n value of every namespaced kubectl command and compared against the parsed
     * namespace list.
     */
    @Input
    var namespace: String = "default"

    @TaskAction
    fun deployKubernetesAction() {
        if (host.isNullOrBlank()) {
            println("host can't be null or empty")
            return
        }
        if (password.isNullOrBlank()) {
            println("password can't be null or empty")
            return
        }
        if (imageName.isNullOrBlank()) {
            println("imageName can't be null or empty")
            return
        }
        if (imageVersion.isNullOrBlank()) {
            println("imageVersion can't be null or empty")
            return
        }
        // isInitialized is tested first, so an unset deploymentName prints the message instead of
        // throwing on access.
        if (!::deploymentName.isInitialized || deploymentName.isBlank()) {
            println("deploymentName can't be null or empty")
            return
        }
        println("🐙🐙🐙 Start to Deploy to Kubernetes 🐙🐙🐙")
        val namespaceCommandLine = "kubectl get namespace"
        val namespaceResponse = CommandLineUtils.exec(host, port, username, password, namespaceCommandLine)
        val namespaceData: List<KubernetesNamespaceEntity> = DataUtils.getNamespaces(namespaceResponse)
        // return@forEach only ends the current lambda call, so the whole list is scanned, but
        // result stays true once any name equals namespace.
        val match = {
            var result = false
            namespaceData.forEach {
                if (it.name == namespace) {
                    result = true
                    return@forEach
                }
            }
            result
        }.invoke()
        if (!match) {
            println("🚨🚨🚨Namespace ${namespace} ==> Not Exists, Please check it on your k8s🚨🚨🚨")
            return
        }
        // 检查 Pod 是否存在，若不存在则提示检查
        val podStatusCommandLine = "kubectl get pods -n $namespace | grep $deploymentName"
        // grep matches any pod line containing deploymentName as a substring, so "api" also
        // matches a pod named "api-gateway-x". Blank output means no pod line matched.
        val result = CommandLineUtils.exec(host, port, username, password, podStatusCommandLine)
        if (result.isBlank()) {
            println("🚨🚨🚨Deployment ${deploymentName} ==> Not Exists, Please check it on your k8s🚨🚨🚨")
            return
        }
        // 检查可用副本数，若为 0 则扩容到 1
        val podsScaleCommandLine = "kubectl get deployment $deploymentName -n $namespace"
        val podsScaleResponse = CommandLineUtils.exec(host, port, username, password, podsScaleCommandLine)
        // Only the first row parsed from the kubectl get deployment output is used.
        val podInfo = DataUtils.getPodInfo(podsScaleResponse)[0]
        if (podInfo.available == 0) {
            println("⚡⚡⚡⚡⚡⚡⚡ pod -> $deploymentName on namespace -> $namespace is not runing, now will auto set replicas to 1, wait 10s")
            val scaleCommandLine = "kubectl scale deployment/$deploymentName --replicas=1 -n $namespace"
            val scaleResponse = CommandLineUtils.exec(host, port, username, password, scaleCommandLine)
            println("🚩🚩🚩$scaleResponse")
            // This is a fixed ten-second wait before the image update, not a readiness check.
            Thread.sleep(10000)
        }
        // 执行真实部署
        val deployK8sCommandLine = "kubectl -n $namespace set image deployment/$deploymentName $imageName=$imagePrefix/$imageName:$imageVersion"
        val deployResponse = CommandLineUtils.exec(host, port, username, password, deployK8sCommandLine)
        println(deployResponse)
        // 查看部署状态
        val statusCommandLine = "kubectl rollout status deployment/$deploymentName -n $namespace"
        println("Deploy Result As Follow: 🚩🚩🚩⬅️")
        println(CommandLineUtils.exec(host, port, username, password, statusCommandLine))
        println("🐙🐙🐙 Finish to Deploy to Kubernetes 🐙🐙🐙")
    }
}
