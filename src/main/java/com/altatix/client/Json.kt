package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/**
 * The app's one JSON mapper: Jackson 3 with the Kotlin module, so data classes (and their default
 * values for missing keys) read and write without annotations.
 */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .build()

    /** [value] as JSON text. */
    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
