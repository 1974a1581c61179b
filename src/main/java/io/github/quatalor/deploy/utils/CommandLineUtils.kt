/*
 * Runs shell commands on a remote host through JSch. exec opens its own password-authenticated
 * session, runs one command, blocks until the channel closes and returns the captured standard
 * output, closing everything in finally. execNoWait instead uses a session supplied by the caller,
 * discards the output and disconnects that session when done, so it must be the last use of that
 * session.
 */
package io.github.quatalor.deploy.utils

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream
import java.io.File

object CommandLineUtils {

    fun exec(host: String,
             port: Int = 22,
             username: String = "root",
             password: String,
             commandLine: String
    ): String {
        var session: Session? = null
        var channel: ChannelExec? = null
        var result: String? = null

        try {
            // 创建一个SSH会话
            val jsch = JSch()
            val knownHosts = File(System.getProperty("user.home"), ".ssh/known_hosts")
            if (knownHosts.isFile) {
                jsch.setKnownHosts(knownHosts.path)
            }
            session = jsch.getSession(username, host, port)
            session.setPassword(password)
            // With StrictHostKeyChecking set to yes, JSch rejects any host whose key is not in
            // known_hosts, and none are loaded when that file is absent, so connect throws for an
            // unlisted host.
            session.setConfig("StrictHostKeyChecking", "yes")
            session.connect()

            // 创建一个执行命令的通道
            channel = session.openChannel("exec") as ChannelExec
            channel.setCommand(commandLine)

            val responseStream = ByteArrayOutputStream()
            channel.setOutputStream(responseStream)
            channel.connect()

            // 等待命令执行完成
            while (channel.isConnected) {
                // Polls every 100 ms, because the output is complete only once the remote side
                // closes the channel.
                Thread.sleep(100)
            }

            // 获取命令执行结果
            result = responseStream.toString()

        } finally {
            // 关闭会话和通道
            session?.disconnect()
            channel?.disconnect()
        }

        return result!!
    }
    fun execNoWait(
        session: Session,
        commandLine: String
    ) {
        var channel: ChannelExec? = null
        try {
            channel = session.openChannel("exec") as ChannelExec
            channel.setCommand(commandLine)
            channel.connect()
            while (channel.isConnected) {
                Thread.sleep(1000)
            }
        } finally {
            channel?.disconnect()
            session.disconnect()
        }
    }
}
