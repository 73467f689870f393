package app.select

import zd.g0_2

/**
 * Top-level values, created once when this file's class is first loaded.
 */
private val STATE_REG = g0_2("STATE_REG")
private val STATE_COMPLETED = g0_2("STATE_COMPLETED")
private val STATE_CANCELLED = g0_2("STATE_CANCELLED")
private val NO_RESULT = g0_2("NO_RESULT")
private val PARAM_CLAUSE_0 = g0_2("PARAM_CLAUSE_0")

// Result processor that ignores its arguments and yields null
public val defaultProcessResFunc: (Any?, Any?, Any?) -> Any? = { _, _, _ -> null }
