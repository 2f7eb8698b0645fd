package app.build

import com.altatix.client.Json
import com.altatix.compiler.bazel.BazelPlaces
import com.altatix.compiler.bazel.CompileCommand
import tools.jackson.core.JsonToken
import tools.jackson.databind.JsonNode

/**
 * Parses the output of `bazel aquery --output=jsonproto 'mnemonic("CppCompile|ObjcCompile", //...)'`
 * into compile commands, one per CppCompile/ObjcCompile action.
 *
 * The bazel-specific behaviour lives here:
 * - only CppCompile/ObjcCompile actions are kept, and only when they have a `-c` source;
 * - actions whose configuration is an exec configuration (`isTool` or a mnemonic ending
 *   `-exec`) are moved to the end, so the target compile of a file comes first;
 * - Bazel's `wrapped_clang`/`wrapped_clang_pp` drivers become `clang`/`clang++`,
 *   `__BAZEL_*__` placeholders are expanded, and `external/...` and `bazel-out/...` paths in
 *   arguments are made absolute under the output base and the execution root.
 *
 * The top-level object is walked token by token: only `actions` and `configuration` are
 * looked at, and each of their elements is read as a tree.
 */
object BazelAqueryParser {

    /** The C/C++/Objective-C/Objective-C++ compile mnemonics. */
    private val compileMnemonics = setOf("CppCompile", "ObjcCompile")

    /** Flags whose joined argument is a path worth resolving. The first prefix in this order
     *  that matches wins, so `-iframework` is tried before the bare `-I`/`-F`/`-L`. */
    private val flagPrefixes = listOf("-iframework", "-idirafter", "-isystem", "-imacros", "-include", "-iquote", "-I", "-F", "-L")

    /** Flags removed from every command. */
    private val dropFlags = setOf("-fno-canonical-system-headers")

    /** The `bazel` arguments of the aquery whose output [parseAquery] reads. */
    val aqueryArguments: List<String> = listOf(
        "aquery", "--keep_going", "--noinclude_artifacts", "--output=jsonproto",
        """mnemonic("CppCompile|ObjcCompile", //...)""",
    )

    /**
     * Turns an `aquery --output=jsonproto` document into the compile commands.
     * Whatever was collected before a parse error is still returned.
     */
    fun parseAquery(text: String, places: BazelPlaces): List<CompileCommand> {
        // Anything before the first `{` is not part of the JSON document.
        val document = text.indexOf('{').takeIf { it >= 0 } ?: return emptyList()

        val actions = mutableListOf<Pair<CompileCommand, String?>>() // command, configurationId
        val execConfigIds = hashSetOf<String>()

        // Only the `actions` and `configuration` arrays are read; every other top-level
        // field is skipped.
        runCatching {
            Json.mapper.createParser(text.substring(document)).use { parser ->
                if (parser.nextToken() != JsonToken.START_OBJECT) return@use
                while (parser.nextToken() == JsonToken.PROPERTY_NAME) {
                    val field = parser.currentName()
                    val token = parser.nextToken()
                    if (token == JsonToken.START_ARRAY && field in topLevelKeys) {
                        while (parser.nextToken() == JsonToken.START_OBJECT) {
                            // Reading the element as a tree consumes the whole object, so the next
                            // token is the following element or the array's end.
                            val node = parser.readValueAsTree<JsonNode>()
                            if (field == "actions") {
                                toCompileCommand(node, places)?.let {
                                    // The configuration id is matched only after both arrays are
                                    // read, because `configuration` may come after `actions` in
                                    // the document.
                                    actions.add(it to node["configurationId"]?.asString())
                                }
                            } else if (isExecAction(node)) {
                                node["id"]?.asString()?.let(execConfigIds::add)
                            }
                        }
                    } else {
                        // Skips a non-array value, or an array under an ignored key; on a scalar
                        // this does nothing and the next token is the next property name.
                        parser.skipChildren()
                    }
                }
            }
        }

        // Actions built in an exec configuration go last, so the target compile of a file
        // comes first.
        val (host, target) = actions.partition { (_, configId) -> configId in execConfigIds }
        // partition keeps the original order inside each group: target actions A, C and exec
        // action B come out as A, C, B.
        return (target + host).map { it.first }
    }

    fun toJson(commands: List<CompileCommand>): String = Json.write(commands)

    private fun toCompileCommand(node: JsonNode, places: BazelPlaces): CompileCommand? {
        if (node["mnemonic"]?.asString() !in compileMnemonics) return null
        val arguments = node["arguments"]?.takeIf { it.isArray() } ?: return null
        val raw = arguments.mapNotNull { it.asString() }

        // The source is the argument after the first `-c`; an action whose `-c` is last or
        // followed by a flag yields no command.
        val source = raw.indexOf("-c").takeIf { it >= 0 }?.let { raw.getOrNull(it + 1) }
            ?.takeIf { it.isNotEmpty() && !it.startsWith("-") } ?: return null

        val args = raw.filterNot { it in dropFlags }
            .mapIndexed { index, arg -> if (index == 0) resolveCompiler(arg, places) else resolveArgument(arg, places) }
        // Read from the resolved arguments, so a `bazel-out/...` output is already absolute; null
        // when there is no `-o` or it is last.
        val output = args.indexOf("-o").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }

        return CompileCommand(
            places.workspace.toString(),
            resolvePath(source, places).takeIf { it != source }
                ?: places.workspace.resolve(source).normalize().toString(),
            args,
            output,
        )
    }

    /** Whether a configuration is an exec configuration (`isTool`, or a mnemonic ending `-exec`). */
    private fun isExecAction(node: JsonNode): Boolean =
        node["isTool"]?.asBoolean() == true || node["mnemonic"]?.asString().orEmpty().endsWith("-exec")

    /** Maps Bazel's `wrapped_clang`/`wrapped_clang_pp` compiler drivers to clang/clang++, and
     *  resolves every other compiler path like any other path. */
    private fun resolveCompiler(path: String, places: BazelPlaces): String = when (path.substringAfterLast('/')) {
        "wrapped_clang_pp" -> "clang++"
        "wrapped_clang" -> "clang"
        else -> resolvePath(path, places)
    }

    private val topLevelKeys = setOf("actions", "configuration")

    private fun resolveArgument(arg: String, places: BazelPlaces): String {
        val expanded = expandPlaceholders(arg, places)
        if (!expanded.startsWith("-")) return resolvePath(expanded, places)
        // A prefix matches only when a value is joined to it, so `-Iexternal/zlib` becomes
        // `-I<outputBase>/external/zlib`; a bare `-I` falls through, and its separate value is
        // resolved by the plain-path rule above.
        flagPrefixes.firstNotNullOfOrNull { prefix ->
            if (expanded.length > prefix.length && expanded.startsWith(prefix)) prefix + resolvePath(expanded.substring(prefix.length), places) else null
        }?.let { return it }
        // Macro definitions keep any `=value` as written instead of going through the
        // `--flag=VALUE` rule below.
        if (expanded.startsWith("-D") || expanded.startsWith("-U")) return expanded
        // Resolve the value after an `=` (a flag spelled as `--flag=VALUE`).
        val eq = expanded.indexOf('=')
        return if (eq < 0) expanded else expanded.substring(0, eq + 1) + resolvePath(expanded.substring(eq + 1), places)
    }

    /** Replaces bazel's `__BAZEL_*__` path placeholders with the real locations that are known. */
    private fun expandPlaceholders(text: String, places: BazelPlaces): String {
        if ("__BAZEL_" !in text) return text
        var expanded = text.replace("__BAZEL_EXECUTION_ROOT__", places.execRoot.toString())
        // Without a known SDK root or developer dir, those placeholders stay in the argument.
        places.sdkRoot?.let { expanded = expanded.replace("__BAZEL_XCODE_SDKROOT__", it) }
        places.developerDir?.let { expanded = expanded.replace("__BAZEL_XCODE_DEVELOPER_DIR__", it) }
        return expanded
    }

    /** Makes an `external/...` path absolute under the output base and a `bazel-out/...` path
     *  absolute under the execution root; other paths are returned unchanged. */
    private fun resolvePath(path: String, places: BazelPlaces): String = when {
        path == "external" || path.startsWith("external/") -> places.outputBase.resolve(path).toString()
        path == "bazel-out" || path.startsWith("bazel-out/") -> places.execRoot.resolve(path).toString()
        else -> path
    }
}
