/*
 * Holds one check's result: id, outcome state and message.
 */
package com.valdano.nool

data class NoolDoctorCheck(
  val id: String,
  val state: NoolDoctorState,
  val detail: String,
)
