/*
 * Names three outcomes of a permission request and the callback that receives one.
 */
package nl.brileto.designtest.utilities

enum class PermissionResult { SUCCES, FAIL, PERMANENT_FAIL }

interface PermissionCallbackResult {
    fun onCallback(result: PermissionResult)
}
