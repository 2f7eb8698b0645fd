package app.build

import java.nio.file.Path

// The file an action runs on: the open folder, the file's path inside it,
// and the resolved file itself.
class ActionFile(
  val root: Path,
  val relativePath: String,
  val file: Path,
) {
  // The file's URI form.
  val uri: String = file.toUri().toString()
}
