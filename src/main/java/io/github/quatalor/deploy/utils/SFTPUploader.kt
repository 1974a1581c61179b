/*
 * Copies one local file to a remote path over an SFTP channel opened on the caller's session. It
 * returns true on success, while any exception is printed and yields false. Only the channel is
 * closed afterwards, so the session stays connected for the caller.
 */
package io.github.quatalor.deploy.utils

import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.Session

object SFTPUploader {

    fun uploadFile(session: Session, localFile: String, remoteFile: String): Boolean {
        var channel: Channel? = null
        var channelSftp: ChannelSftp? = null

        try {
            println("🐙🐙🐙 Start to upload file 🐙🐙🐙")
            channel = session.openChannel("sftp")
            channel.connect()
            channelSftp = channel as ChannelSftp
            channelSftp.put(localFile, remoteFile)

            println("File uploaded successfully: $remoteFile")
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (channelSftp != null && channelSftp.isConnected) {
                channelSftp.exit()
            }
            if (channel != null && channel.isConnected) {
                channel.disconnect()
            }
        }
        return false
    }
}
