/*
 * Turns a file's text and its LSP diagnostics, under a given root, into a list of fix responses.
 */
package app.build;

import com.altatix.client.response.FixResponse;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.lsp4j.Diagnostic;

public interface DiagnosticFixer {
    List<FixResponse> fixDiagnostics(final Path root, final Path file, final String text, final List<? extends Diagnostic> diagnostics);
}
