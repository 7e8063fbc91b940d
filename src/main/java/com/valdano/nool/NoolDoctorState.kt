/*
 * Three outcomes a doctor check can have; the report tallies each one separately.
 */
package com.valdano.nool

enum class NoolDoctorState { PASS, WARNING, FAIL }
