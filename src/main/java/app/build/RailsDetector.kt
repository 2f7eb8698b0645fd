package app.build

/** Tells a Rails app and how to run its `rails` commands. */
object RailsDetector {
    /** Gems whose presence means the specs run with RSpec. */
    fun rspecGemNames(): Collection<String> = listOf("rspec", "rspec-rails", "rspec-core")

    /** A Rails app has `config/application.rb` (or the `bin/rails` binstub). */
    fun isRailsApp(dir: String, files: ProjectFiles): Boolean =
        listOf("config/application.rb", "bin/rails").any { files.exists(ProjectFiles.join(dir, it)) }

    /** `bin/rails <sub>` when the binstub exists, else `bundle exec rails <sub>`. */
    fun railsCommand(dir: String, files: ProjectFiles, sub: String): List<String> =
        if (files.exists(ProjectFiles.join(dir, "bin/rails"))) listOf("bin/rails", sub) else listOf("bundle", "exec", "rails", sub)
}
