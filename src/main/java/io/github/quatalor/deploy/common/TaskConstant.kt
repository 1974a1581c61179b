/*
 * Holds the task names and the default task group as compile-time constants, which are inlined
 * wherever they are used.
 */
package io.github.quatalor.deploy.common

object TaskConstant {
    const val DEPLOY_K8S_TASK_NAME = "deployToKubernetes"
    const val POD_STATUS_TASK_NAME = "getApplicationPodStatus"
    const val DEPLOY_DOCKER_TASK_NAME = "deployToLocalDocker"
    const val SSH_NAME = "ssh"
    const val DEPLOY_JAVA_APP_NAME = "deployJavaApp"

    const val DEFAULT_TASK_GROUP = "deploy"
}
