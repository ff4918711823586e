/*
 * Groups the string keys and JSON file names for custom drugs, settings, purchases and
 * subscriptions, plus one top-level float constant.
 */
package com.pelvonor.ivdrugs

class Data {
    companion object {
        const val CUSTOM_DRUGS = "custom_drugs"
        const val PREFER_SETTING = "setting"
        const val PURCHASE_ITEM = "update_full_version"
        const val SUBSCRIPTION_ITEM = "subscription"
        const val MY_ADVANCE_DRUGS_JSON = "myAdvanceDrugs.json"
        const val MY_DRUGS_JSON = "myDrugs.json"
    }
}

const val unitFraction: Float = 0.33f
