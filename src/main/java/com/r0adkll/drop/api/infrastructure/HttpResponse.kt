/*
 * A Ktor response with the type its body decodes to, read only when asked.
 */
package com.r0adkll.drop.api.infrastructure

import io.ktor.client.call.body
import io.ktor.util.reflect.TypeInfo

public class HttpResponse<T : Any>(
  public val response: io.ktor.client.statement.HttpResponse,
  private val type: TypeInfo,
) {
  public val status: Int = response.status.value
  public val success: Boolean = status in 200..299

  public suspend fun body(): T = response.body(type)
}
