package com.altatix.projectmodel.nativebuild

/** The toolchain file a plain configure passes to CMake, and the package manager ("vcpkg", "conan") it belongs to. */
data class CMakeToolchainChoice(
    val manager: String?,
    val file: String,
)
