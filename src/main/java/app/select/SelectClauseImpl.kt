/*
 * Carries a clause parameter with registration, optional cancellation and optional
 * result-processing functions, which default to null.
 */
package app.select

class SelectClauseImpl(
    private val param: Any?,
    private val regFunc: (Any?, Any?, Any?) -> Any?,
    private val onCancellation: ((Any?, Any?, Any?) -> Any?)?,
    private val processResFunc: ((Any?, Any?, Any?) -> Any?)? = null
) : SelectClause
