/*
 * Checks helper code directly: the output of a sample main, DataUtils parsing of kubectl-style
 * tables, and the SSH helpers against the shared test server.
 */
package io.github.quatalor.deploy

import cn.hutool.extra.ssh.JschUtil
import io.github.quatalor.deploy.entity.PodEntity
import io.github.quatalor.deploy.utils.CommandLineUtils
import io.github.quatalor.deploy.utils.DataUtils
import io.github.quatalor.deploy.utils.SFTPUploader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import io.github.quatalor.deploy.task.main as namespaceSample

class UtilsTest {
    @Test
    fun `the Test_kt sample prints its fifteen names`() {
        // Blank lines are dropped before counting, so only the printed names are counted.
        val names = printed { namespaceSample() }.lines().filter { it.isNotBlank() }
        assertEquals(15, names.size)
        assertEquals(listOf("database", "work"), listOf(names.first(), names.last()))
    }

    @Test
    fun `DataUtils skips the header and blank lines, folds runs of spaces and parses the counts`() {
        val namespaces = DataUtils.getNamespaces("NAME   STATUS   AGE\n\nwork   Active   1d\n")
        assertEquals(listOf("work Active 1d"), namespaces.map { "${it.name} ${it.status} ${it.age}" })
        // READY stays the text 0/1, while UP-TO-DATE and AVAILABLE become the numbers 1 and 0.
        val pods = DataUtils.getPodInfo("NAME   READY   UP-TO-DATE   AVAILABLE   AGE\ndemo   0/1     1            0           5d\n")
        assertEquals(listOf(PodEntity("demo", "0/1", 1, 0, "5d")), pods)
        assertTrue(DataUtils.getNamespaces(" \n").isEmpty())
    }

    @Test
    fun `execNoWait runs its command and disconnects, and a failed upload gives false`() {
        val marker = File("target/exec-no-wait").apply { delete() }
        val session = JschUtil.openSession("127.0.0.1", Remote.server.port, "deploy", "example-password")
        // A local file that does not exist makes uploadFile return false instead of throwing.
        assertFalse(SFTPUploader.uploadFile(session, "target/no-such-file", "target"))
        // The marker path is absolute so it does not depend on the remote shell's working
        // directory.
        CommandLineUtils.execNoWait(session, "touch ${marker.absolutePath}")
        assertTrue(marker.isFile)
        assertFalse(session.isConnected)
    }
}
