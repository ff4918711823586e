/*
 * Calculation kinds, each paired with the lowercase string sent as calculationType.
 */
package com.pelvonor.ivdrugs

enum class AiCalculationType(val wireValue: String) {
    DOSE("dose"),
    ADVANCED("advanced")
}
