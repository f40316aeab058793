/*
 * Holds a pass/fail flag and an optional message explaining a failure.
 */
package ch.brabenex.mome

class ResultInfo (var result: Boolean, var msg: String?)
