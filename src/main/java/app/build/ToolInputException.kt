package app.build

/** The assistant's arguments to a tool were wrong; the message tells the model what to give instead. */
class ToolInputException(message: String?) : RuntimeException(message)
