/*
 * Shares one Jackson mapper, with Kotlin support, for every JSON read and write.
 */
package com.altatix.client

import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonObjectMapper

/** The JSON mapper of requests, responses and stored data. */
object Json {
    val mapper: ObjectMapper = jacksonObjectMapper()
}
