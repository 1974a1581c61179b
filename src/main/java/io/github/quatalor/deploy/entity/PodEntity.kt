/*
 * Value holder for one pod row: ready and age stay as text, while upToDate and available are
 * integer counts.
 */
package io.github.quatalor.deploy.entity

data class PodEntity(
    val name: String,
    val ready: String,
    val upToDate: Int,
    val available: Int,
    val age: String,
)
