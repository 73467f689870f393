/*
 * Holds a select parameter with its registration function and optional cancellation function. Its
 * result processor is fixed to defaultProcessResFunc, which returns null.
 */
package app.select

class SelectBuilderImpl(
    private val param: Any?,
    private val regFunc: (Any?, Any?, Any?) -> Any?,
    private val onCancellation: ((Any?, Any?, Any?) -> Any?)? = null
) : SelectInstance<Any?> {
    private val processResFunc: (Any?, Any?, Any?) -> Any? = defaultProcessResFunc
}
