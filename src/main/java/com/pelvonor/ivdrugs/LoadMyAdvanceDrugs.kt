package com.pelvonor.ivdrugs

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

// Reads the saved drug list and returns both the raw JSON and the parsed list.
internal suspend fun loadMyAdvanceDrugs(context: Context): Pair<String, List<AdvanceDrug>> {
    val file = File(context.filesDir, "myAdvanceDrugs.json")
    // readText throws if the file does not exist, and the exception propagates to the caller.
    val jsonString: String = file.readText()
    // The anonymous subclass keeps the generic List type that erasure would otherwise drop.
    val convertedObject = object : TypeToken<List<AdvanceDrug>>() {}
    val myAdvanceDrugFromJson: List<AdvanceDrug> =
        Gson().fromJson(jsonString, convertedObject.type)
    return Pair(jsonString, myAdvanceDrugFromJson)
}
