package app.build

import com.altatix.client.request.RunConfigurationRequest

/** Run requests for xmake targets. */
object TargetRunMapper {
    /** `xmake run <target>` for a binary target; null for libraries and other kinds. */
    fun toRunRequest(target: XmakeManifest.XmakeTarget, dir: String): RunConfigurationRequest? =
        if (target.kind != "binary") null
        else RunConfigHelper.createRunConfiguration("Run ${target.name}".take(120), dir, listOf("xmake", "run", target.name), "xmake")
}
