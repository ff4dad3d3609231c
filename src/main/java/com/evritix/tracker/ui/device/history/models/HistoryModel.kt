/*
 * Holds one nullable, mutable filter string that callers may set or clear.
 */
package com.evritix.tracker.ui.device.history.models

class HistoryModel(var filter: String?)
