package com.altatix.completion.inline.copilot

import java.net.URI
import java.util.Properties

/**
 * The Copilot language-server build this distribution names, read from the
 * `copilot-release.properties` resource. The download [url] is built from [platform] and [version].
 */
data class CopilotRelease(
    val version: String,
    val platform: String,
    val sha512: String,
) {
    val url: URI
        get() = URI("https://registry.npmjs.org/@github/copilot-language-server-$platform/-/copilot-language-server-$platform-$version.tgz")

    companion object {
        /** The build for this host, or null where none is named for it. */
        fun forPlatform(
            osName: String = System.getProperty("os.name").orEmpty(),
            arch: String = System.getProperty("os.arch").orEmpty(),
        ): CopilotRelease? {
            val properties =
                Properties().apply {
                    // A missing resource throws rather than returning null, and it is loaded
                    // before the platform check, so even unsupported hosts fail here.
                    CopilotRelease::class.java
                        .getResourceAsStream("copilot-release.properties")
                        ?.use { load(it) }
                        ?: error(
                            "This build names no Copilot language server release: copilot-release.properties is missing.",
                        )
                }

            val platform = platformKey(osName, arch) ?: return null
            // A platform with no `sha512.<key>` entry counts as unsupported, the same as an
            // unknown OS or CPU.
            val sha512 = properties.getProperty("sha512.$platform") ?: return null
            val version = properties.getProperty("version")
            return CopilotRelease(version = version, platform = platform, sha512 = sha512)
        }

        /**
         * The npm package's platform suffix — `<os>-<arch>` in the terms the package names use,
         * which are not the JDK's (`darwin`, not `mac`; `x64`, not `amd64`).
         */
        fun platformKey(
            osName: String,
            arch: String,
        ): String? {
            val os =
                when {
                    osName.startsWith("Mac", ignoreCase = true) -> "darwin"
                    osName.startsWith("Linux", ignoreCase = true) -> "linux"
                    else -> return null
                }
            val cpu =
                when {
                    // Matched by substring, so any arch containing `aarch64` or `arm64` maps to
                    // arm64; x64 needs an exact name.
                    arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
                    arch == "amd64" || arch == "x86_64" || arch == "x64" -> "x64"
                    else -> return null
                }
            // For example, "Mac OS X" with "aarch64" gives "darwin-arm64".
            return "$os-$cpu"
        }
    }
}
