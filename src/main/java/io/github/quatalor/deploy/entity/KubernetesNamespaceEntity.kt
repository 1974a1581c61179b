/*
 * Value holder for one namespace row, with name, status and age all kept as plain strings.
 */
package io.github.quatalor.deploy.entity

data class KubernetesNamespaceEntity(
    val name: String,
    val status: String,
    val age: String
)
