/*
 * Parses the column-aligned tables that kubectl prints into lists of entities. Both parsers skip
 * the header row and blank lines, treat runs of spaces as a single column break, map columns by
 * position, and return an empty list for blank input.
 */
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
            if (i == 0 || lineData[i].isBlank()) continue
            val columns = ArrayList<String>()
            // Splitting on single spaces leaves empty tokens between aligned columns; "default
            // Active   154d" yields default, "", "", Active and so on, and the blank check keeps
            // only default, Active, 154d.
            for (column in lineData[i].split(" ").dropLastWhile { it.isEmpty() }) {
                if (column.isBlank()) continue
                columns.add(column)
            }
            results.add(
                KubernetesNamespaceEntity(
                    columns[0],
                    columns[1],
                    columns[2]
                )
            )
        }
        return results
    }

    fun getPodInfo(data: String): List<PodEntity> {
        if (data.isBlank()) return ArrayList()
        val results = ArrayList<PodEntity>()
        val lineData = data.split("\n")
        for (i in 0 until lineData.size) {
            if (i == 0 || lineData[i].isBlank()) continue
            val columns = ArrayList<String>()
            for (column in lineData[i].split(" ").dropLastWhile { it.isEmpty() }) {
                if (column.isBlank()) continue
                columns.add(column)
            }
            // Columns 2 and 3 must be plain integers or parseInt throws NumberFormatException, and
            // a row with fewer than five tokens throws IndexOutOfBoundsException.
            results.add(
                PodEntity(
                    columns[0],
                    columns[1],
                    Integer.parseInt(columns[2]),
                    Integer.parseInt(columns[3]),
                    columns[4]
                )
            )
        }
        return results
    }
}
