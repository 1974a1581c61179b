package io.github.quatalor.deploy.utils

import io.github.quatalor.deploy.entity.KubernetesNamespaceEntity
import io.github.quatalor.deploy.entity.PodEntity

object DataUtils {
    /**
     * 解析kubectl get namespaces的输出
     */
    fun getNamespaces(data: String): List<KubernetesNamespaceEntity> {
        if (data.isBlank()) return ArrayList()
        val results = ArrayList<KubernetesNamespaceEntity>()
        val lineData = data.split("\n")
        for (i in 0 until lineData.size) {
            // Line 0 is the column header; blank lines, such as a trailing newline, are skipped
            // too.
            if (i == 0 || lineData[i].isBlank()) continue
            val tempArray = ArrayList<String>()
            // Runs of spaces produce empty tokens, which are dropped: "default   Active   154d"
            // becomes [default, Active, 154d].
            for (j in lineData[i].split(" ").dropLastWhile { it.isEmpty() }) {
                if (j.isBlank()) continue
                tempArray.add(j)
            }
            // A line with fewer than three tokens throws IndexOutOfBoundsException.
            results.add(
                KubernetesNamespaceEntity(
                    tempArray[0],
                    tempArray[1],
                    tempArray[2]
                )
            )
        }
        return results
    }

    /**
     * Same line rules as getNamespaces, but each line needs at least five tokens.
     */
    fun getPodInfo(data: String): List<PodEntity> {
        if (data.isBlank()) return ArrayList()
        val results = ArrayList<PodEntity>()
        val lineData = data.split("\n")
        for (i in 0 until lineData.size) {
            if (i == 0 || lineData[i].isBlank()) continue
            val tempArray = ArrayList<String>()
            for (j in lineData[i].split(" ").dropLastWhile { it.isEmpty() }) {
                if (j.isBlank()) continue
                tempArray.add(j)
            }
            // The third and fourth tokens must be plain integers, otherwise NumberFormatException;
            // tokens past the fifth are ignored.
            results.add(
                PodEntity(
                    tempArray[0],
                    tempArray[1],
                    Integer.parseInt(tempArray[2]),
                    Integer.parseInt(tempArray[3]),
                    tempArray[4]
                )
            )
        }
        return results
    }
}
