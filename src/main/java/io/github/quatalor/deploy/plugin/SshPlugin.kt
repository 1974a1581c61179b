/*
 * Adds the sshExtension extension and registers a task that runs its command line on a remote
 * server over SSH.
 */
package io.github.quatalor.deploy.plugin

import io.github.quatalor.deploy.common.TaskConstant
import io.github.quatalor.deploy.extension.SshExtension
import io.github.quatalor.deploy.task.SshTask
import org.gradle.api.Project

class SshPlugin : BasePlugin() {
    override fun apply(project: Project) {
        val sshExtension = project.extensions.create<SshExtension>("sshExtension")
        project.tasks.register(TaskConstant.SSH_NAME, SshTask::class.java) {
            group = TaskConstant.DEFAULT_TASK_GROUP
            description = "Run Command Line On Remote Server By SSH"
            // Read when the task is first realized, so build-script values are seen; get() throws
            // for any property left unset.
            host = sshExtension.host.get()
            port = sshExtension.port.get()
            username = sshExtension.username.get()
            password = sshExtension.password.get()
            commandLine = sshExtension.commandLine.get()
        }
    }
}
