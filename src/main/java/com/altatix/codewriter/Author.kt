package com.altatix.codewriter

/** Who a change to a file is made for. */
enum class Author { USER }
