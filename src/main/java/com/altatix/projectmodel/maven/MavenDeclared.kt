package com.altatix.projectmodel.maven

/**
 * A dependency declared in a pom: [name] is `groupId:artifactId`, [version] the text of its
 * `<version>` as written (may hold `${...}`), [line] its 1-based line.
 */
data class MavenDeclared(
    val name: String,
    val scope: String = "compile",
    val line: Int,
    val version: String? = null,
    val type: String? = null,
)
