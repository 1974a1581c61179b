package io.github.quatalor.deploy.task

import io.github.quatalor.deploy.utils.CommandLineUtils
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
Scp 上传文件
 */
open class ScpTask : DefaultTask() {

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
    lateinit var localFilePath: String

    @Input
    @Optional
    lateinit var uploadPath: String

    @TaskAction
    fun scpAction() {
        val commandLine = "scp -P $port $localFilePath $username@$host:$uploadPath"
        val result = CommandLineUtils.exec(host, port, username, password, commandLine)
        println(result)
    }
}
