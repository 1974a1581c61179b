/*
 * Registers four deployment tasks in one task group and fills each one from one of two
 * build-script extensions. The Kubernetes, pod-status and Docker tasks share the values of
 * deploymentExtension, and the Java application task reads deployJavaApplicationExtension.
 * Registration is lazy, so each task copies the extension values only when Gradle creates it. The
 * deploy tasks depend on a build step named in the extension or on a default. The pod-status task
 * has no dependency.
 */
package io.github.quatalor.deploy.plugin

import io.github.quatalor.deploy.common.TaskConstant
import io.github.quatalor.deploy.extension.DeployJavaApplicationExtension
import io.github.quatalor.deploy.extension.DeploymentExtension
import io.github.quatalor.deploy.task.DeployJavaApplicationTask
import io.github.quatalor.deploy.task.DeployToDockerTask
import io.github.quatalor.deploy.task.DeployToKubernetesTask
import io.github.quatalor.deploy.task.SearchPodTask
import org.gradle.api.Project

class DeployPlugin : BasePlugin() {
    override fun apply(project: Project) {
        project.plugins.apply(DeployPlugin::class.java)
        // Each task registered below gets these same extension objects, so one build-script block
        // sets the host, port and credentials of several tasks.
        val deploymentExtension = project.extensions.create("deploymentExtension", DeploymentExtension::class.java)
        val deployJavaApplicationExtension = project.extensions.create("deployJavaApplicationExtension", DeployJavaApplicationExtension::class.java)
        // configureEach runs the block for each matching DeployPlugin in the container, both those
        // already applied and any applied later.
        project.plugins.withType(DeployPlugin::class.java).configureEach {
            registerDeployToKubernetesTask(project, deploymentExtension)
            registerGetPodStatusTask(project, deploymentExtension)
            registerDeployToDockerTask(project, deploymentExtension)
            registerDeployJavaApplicationTask(project, deployJavaApplicationExtension)
        }
    }

    /**
     * The block runs only when the task is created, so it sees values set later in the build
     * script. These fields use get() rather than getOrElse, so any property without a value makes
     * task configuration fail.
     */
    private fun registerDeployToKubernetesTask(project: Project, deploymentExtension: DeploymentExtension) = project.tasks.register(
        TaskConstant.DEPLOY_K8S_TASK_NAME,
        DeployToKubernetesTask::class.java
    ) {
        // An unset, empty or blank dependsTaskName falls back to "dockerPushImage", so the image
        // is pushed before the cluster deployment runs.
        dependsOn(deploymentExtension.dependsTaskName.getOrElse("").ifBlank { "dockerPushImage" })
        group = TaskConstant.DEFAULT_TASK_GROUP
        description = "Deploy Current Application to Kubernetes Cluster"
        host = deploymentExtension.host.get()
        port = deploymentExtension.port.get()
        username = deploymentExtension.username.get()
        password = deploymentExtension.password.get()
        commandLine = deploymentExtension.commandLine.get()
        imagePrefix = deploymentExtension.imagePrefix.get()
        imageName = deploymentExtension.imageName.get()
        imageVersion = deploymentExtension.imageVersion.get()
        deploymentName = deploymentExtension.deploymentName.get()
        namespace = deploymentExtension.namespace.get()
    }

    /**
     * No dependsOn here, so the task can run without building or pushing an image. It takes only
     * the connection fields, imageName, deploymentName and namespace, not commandLine, imagePrefix
     * or imageVersion.
     */
    private fun registerGetPodStatusTask(project: Project, deploymentExtension: DeploymentExtension) = project.tasks.register(
        TaskConstant.POD_STATUS_TASK_NAME,
        SearchPodTask::class.java
    ) {
        group = TaskConstant.DEFAULT_TASK_GROUP
        description = "Get Current Application Pod Status On Kubernetes Cluster"
        host = deploymentExtension.host.get()
        port = deploymentExtension.port.get()
        username = deploymentExtension.username.get()
        password = deploymentExtension.password.get()
        imageName = deploymentExtension.imageName.get()
        deploymentName = deploymentExtension.deploymentName.get()
        namespace = deploymentExtension.namespace.get()
    }

    private fun registerDeployToDockerTask(project: Project, deploymentExtension: DeploymentExtension) = project.tasks.register(
        TaskConstant.DEPLOY_DOCKER_TASK_NAME,
        DeployToDockerTask::class.java
    ) {
        // An unset or blank value falls back to "dockerBuildImage". dependsTaskName is the same
        // property the Kubernetes task reads, so one non-blank value replaces both defaults at
        // once.
        dependsOn(deploymentExtension.dependsTaskName.getOrElse("").ifBlank { "dockerBuildImage" })
        group = TaskConstant.DEFAULT_TASK_GROUP
        description = "Deploy Current Application to Docker"
        host = deploymentExtension.host.get()
        port = deploymentExtension.port.get()
        username = deploymentExtension.username.get()
        password = deploymentExtension.password.get()
        imagePrefix = deploymentExtension.imagePrefix.get()
        imageName = deploymentExtension.imageName.get()
        imageVersion = deploymentExtension.imageVersion.get()
    }

    private fun registerDeployJavaApplicationTask(project: Project, deployJavaApplicationExtension: DeployJavaApplicationExtension) = project.tasks.register(
        TaskConstant.DEPLOY_JAVA_APP_NAME,
        DeployJavaApplicationTask::class.java
    ) {
        // Unset or blank falls back to "bootJar", which produces the jar that localJarPath is
        // expected to point at.
        dependsOn(deployJavaApplicationExtension.dependsTaskName.getOrElse("").ifBlank { "bootJar" })
        group = TaskConstant.DEFAULT_TASK_GROUP
        description = "Deploy Current Java Application Server"
        host = deployJavaApplicationExtension.host.get()
        port = deployJavaApplicationExtension.port.get()
        username = deployJavaApplicationExtension.username.get()
        password = deployJavaApplicationExtension.password.get()
        localJarPath = deployJavaApplicationExtension.localJarPath.get()
        // toMutableList builds a new list, so the task holds its own list and not the object the
        // extension returned.
        args = deployJavaApplicationExtension.args.get().toMutableList()
        deployPath = deployJavaApplicationExtension.deployPath.get()
        javaHome = deployJavaApplicationExtension.javaHome.get()
    }
}
