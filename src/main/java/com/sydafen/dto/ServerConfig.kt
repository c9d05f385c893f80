/*
 * One server parsed from a share link, feeding the V2Ray outbound.
 */
package com.sydafen.dto

data class ServerConfig(
  val protocol: String,
  val address: String,
  val port: Int,
  val id: String,
  val remarks: String
)
