/*
 * Mutable holder for a single nullable unique id.
 */
package com.evritix.tracker.ui.tracker.login.models

class FcmRemoveModel(
    var uniqueId: String?
)
