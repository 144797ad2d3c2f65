/*
 * The device kind a check reports; only Wear is sent.
 */
package com.r0adkll.drop.api.models

import kotlinx.serialization.Serializable

@Serializable
public enum class FormFactor(public val value: String) {
  wear("wear"),
  unknown_default_open_api("unknown_default_open_api");

  override fun toString(): String = value
}
