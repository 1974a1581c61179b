/*
 * A standalone main that feeds a fixed kubectl get namespaces listing to DataUtils.getNamespaces
 * and prints each parsed name, so the parser can be exercised without a cluster.
 */
package io.github.quatalor.deploy.task

import io.github.quatalor.deploy.utils.DataUtils

fun main() {
    val data="NAME                              STATUS   AGE\n" +
            "database                          Active   153d\n" +
            "default                           Active   154d\n" +
            "devops                            Active   106d\n" +
            "dremio                            Active   153d\n" +
            "kube-node-lease                   Active   154d\n" +
            "kube-public                       Active   154d\n" +
            "kube-system                       Active   154d\n" +
            "kubekey-system                    Active   154d\n" +
            "kubesphere-controls-system        Active   154d\n" +
            "kubesphere-monitoring-federated   Active   154d\n" +
            "kubesphere-monitoring-system      Active   154d\n" +
            "kubesphere-system                 Active   154d\n" +
            "test                              Active   107d\n" +
            "example                           Active   40d\n" +
            "work                              Active   127d"
    // The header row is skipped and the last row has no trailing newline, so 15 entities come back
    // and print in input order, starting with database.
    DataUtils.getNamespaces(data).forEach {
        println(it.name)
    }
}
