/*
 * Opens an SSH session with hutool's JschUtil using the configured credentials and passes it to
 * SFTPUploader.uploadFile to copy localFilePath to uploadPath. It then closes the session and
 * prints the upload result.
 */
package io.github.quatalor.deploy.task

import cn.hutool.extra.ssh.JschUtil
import io.github.quatalor.deploy.utils.SFTPUploader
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
        val session = JschUtil.getSession(host, port, username, password)
        val result = SFTPUploader.uploadFile(session, localFilePath, uploadPath)
        JschUtil.close(session)
        println(result)
    }
}
