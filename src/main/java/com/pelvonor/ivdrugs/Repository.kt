/*
 * Supplies the drug lists the app works with and stores the user's lists. It migrates custom drugs
 * kept as ";"-separated strings in preferences into Drug objects, and it builds a fixed set of
 * built-in drugs whose reference text is looked up from string resources by name. User lists are
 * written as Gson JSON to named files in the app's files directory. The suspend functions run
 * their preference and file work on Dispatchers.IO through withContext. updateMyAdvanceDrugs reads
 * myAdvanceDrugs.json, changes every entry and saves it back through saveMyAdvanceDrugs, so each
 * call changes the stored data again.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Migrates custom drugs stored as ";"-separated strings in the "custom_drugs" preferences
suspend fun convertOldDrugDataToList(context: Context): List<Drug> = withContext(Dispatchers.IO) {
    val sharedPreferences = context.getSharedPreferences("custom_drugs", Context.MODE_PRIVATE)
    // Every entry in the "custom_drugs" file is read, and the keys are ignored. Nothing is removed
    // from the preferences, so calling this again parses the same entries a second time.
    val allEntries: Map<String, *> = sharedPreferences.all
    val drugsList = mutableListOf<Drug>()

    // Only String values are parsed. For a value of any other type, the safe cast gives null and
    // the let block is skipped, so that entry is dropped.
    for ((_, value) in allEntries) {
        val drugInfo = (value as? String)?.split(";")
        drugInfo?.let {
            // Entries with fewer than eight fields are skipped without any message, and fields
            // after index 7 are ignored. Field order: 0 unit index, 1 concentration, 2 ampoule
            // volume, 3 bag volume, 4 bag type, 5 pump rate, 6 reference, 7 name.
            if (it.size >= 8) {
                try {
                    // A numeric field that fails to parse becomes 0 or 0.0 instead of throwing.
                    // Concentration is parsed as an Int, so a stored "2.5" becomes 0.
                    val selectedUnitConcInt = it[0].toIntOrNull() ?: 0
                    val drugConc = it[1].toIntOrNull() ?: 0
                    val ampVol = it[2].toDoubleOrNull() ?: 0.0
                    val bagVol = it[3].toDoubleOrNull() ?: 0.0
                    val selectedBagType = it[4].toIntOrNull() ?: 0
                    val pumpRate = it[5].toDoubleOrNull() ?: 0.0
                    val drugReference = it[6]
                    val drugName = it[7]
                    // The bag type chooses the unit family, and the unit index is read differently
                    // in each family. For example, index 5 with bag type 0 gives "μg/kg/hr", while
                    // index 5 with bag type 3 is out of range and falls back to "unit/hr".
                    val unit = if (selectedBagType == 3) when (selectedUnitConcInt) {
                        0 -> "unit/hr"
                        1 -> "unit/min"
                        2 -> "unit/kg/hr"
                        3 -> "unit/kg/min"
                        else -> "unit/hr"
                    } else when(selectedUnitConcInt) {
                        0 -> "mg/hr"
                        1 -> "mg/min"
                        2 -> "\u03bcg/min"
                        3 -> "mg/kg/hr"
                        4 -> "mg/kg/min"
                        5 -> "\u03bcg/kg/hr"
                        6 -> "\u03bcg/kg/min"
                        7 -> "\u03bcg/hr"
                        else -> "mg/hr"
                    }
                    // Every migrated drug is marked custom. The result keeps the iteration order
                    // of the map returned by the preferences.
                    drugsList.add(
                        Drug(
                            unit = unit,
                            drugName = drugName,
                            drugConc = drugConc,
                            reference = drugReference,
                            selectedBagType = selectedBagType,
                            ampVol = ampVol,
                            bagVol = bagVol,
                            defaultPumpRate = pumpRate,
                            isCustom = true
                        )
                    )
                } catch (e: Exception) {
                    // An exception while building one entry is printed and only that entry is
                    // lost. The loop goes on with the remaining values.
                    e.printStackTrace()
                }
            }
        }
    }
    // The list is empty when the preferences hold nothing or when no value meets the eight-field
    // rule.
    drugsList
}

fun getBuiltInDrugs(context: Context): List<Drug> {
    // Apart from this log line, the result is exactly what getBuiltInDrugsList returns.
    Log.d("getBuiltInDrugs", "Loading built-in drugs with localized resources")
    return getBuiltInDrugsList(context)
}

/**
 * Looks up the resource for the given name and returns its text. The result is "" in two cases:
 * resId gives null, or getString throws. In the second case the error is logged under the
 * "getBuiltInDrugsList" tag.
 */
private fun getBuiltInDrugsListReference(context: Context, resourceName: String): String {
    val id = resId(resourceName)
    return id?.let {
        try {
            context.getString(it)
        } catch (e: Exception) {
            Log.e("getBuiltInDrugsList", "Failed to load reference for $resourceName", e)
            ""
        }
    } ?: ""
}

fun getBuiltInDrugsList(context: Context): List<Drug> {
    // This local helper captures context, so each entry below needs only a resource name.
    fun ref(name: String): String {
        return getBuiltInDrugsListReference(context, name)
    }
    
    // A new list is built on every call, and every call repeats one resource lookup per drug.
    // Every entry has drugConc 0 and isCustom false. Most reference keys equal drugName, but two
    // differ: "Alteplase (tPA)" uses "Alteplase" and "Tranexamic Acid" uses "Tranexamic_Acid".
    // Only Heparin, Insulin, Vasopressin and Oxytocin use bag type 3, and they are the only
    // entries with a "unit/..." unit. This matches the unit family the migration above picks for
    // bag type 3.
    return listOf(
        Drug(drugName="Aminophylline", unit="mg/kg/hr", drugConc=0, ampVol=500.0, bagVol=500.0, defaultPumpRate=0.5, selectedBagType=0, reference=ref("Aminophylline"), isCustom=false),
        Drug(drugName="Amiodarone", unit="mg/min", drugConc=0, ampVol=900.0, bagVol=500.0, defaultPumpRate=0.5, selectedBagType=0, reference=ref("Amiodarone"), isCustom=false),
        Drug(drugName="Atracurium", unit="\u03bcg/kg/min", drugConc=0, ampVol=100.0, bagVol=100.0, defaultPumpRate=5.0, selectedBagType=0, reference=ref("Atracurium"), isCustom=false),
        Drug(drugName="Cisatracurium", unit="\u03bcg/kg/min", drugConc=0, ampVol=100.0, bagVol=100.0, defaultPumpRate=1.0, selectedBagType=0, reference=ref("Cisatracurium"), isCustom=false),
        Drug(drugName="Clonidine", unit="\u03bcg/kg/hr", drugConc=0, ampVol=600.0, bagVol=50.0, defaultPumpRate=0.5, selectedBagType=2, reference=ref("Clonidine"), isCustom=false),
        Drug(drugName="Dexmedetomidine", unit="\u03bcg/kg/hr", drugConc=0, ampVol=200.0, bagVol=50.0, defaultPumpRate=0.2, selectedBagType=2, reference=ref("Dexmedetomidine"), isCustom=false),
        Drug(drugName="Diltiazem", unit="mg/hr", drugConc=0, ampVol=100.0, bagVol=100.0, defaultPumpRate=5.0, selectedBagType=0, reference=ref("Diltiazem"), isCustom=false),
        Drug(drugName="Dobutamine", unit="\u03bcg/kg/min", drugConc=0, ampVol=500.0, bagVol=500.0, defaultPumpRate=5.0, selectedBagType=0, reference=ref("Dobutamine"), isCustom=false),
        Drug(drugName="Dopamine", unit="\u03bcg/kg/min", drugConc=0, ampVol=800.0, bagVol=500.0, defaultPumpRate=5.0, selectedBagType=0, reference=ref("Dopamine"), isCustom=false),
        Drug(drugName="Epinephrine Bradycardia", unit="\u03bcg/min", drugConc=0, ampVol=1.0, bagVol=250.0, defaultPumpRate=2.0, selectedBagType=0, reference=ref("Epinephrine Bradycardia"), isCustom=false),
        Drug(drugName="Epinephrine Hypotension", unit="\u03bcg/kg/min", drugConc=0, ampVol=4.0, bagVol=250.0, defaultPumpRate=0.1, selectedBagType=0, reference=ref("Epinephrine Hypotension"), isCustom=false),
        Drug(drugName="Esmolol", unit="\u03bcg/kg/min", drugConc=0, ampVol=500.0, bagVol=50.0, defaultPumpRate=20.0, selectedBagType=0, reference=ref("Esmolol"), isCustom=false),
        Drug(drugName="Fentanyl", unit="\u03bcg/kg/hr", drugConc=0, ampVol=500.0, bagVol=10.0, defaultPumpRate=1.0, selectedBagType=2, reference=ref("Fentanyl"), isCustom=false),
        Drug(drugName="Furosemide", unit="mg/hr", drugConc=0, ampVol=250.0, bagVol=25.0, defaultPumpRate=10.0, selectedBagType=0, reference=ref("Furosemide"), isCustom=false),
        Drug(drugName="Heparin", unit="unit/kg/hr", drugConc=0, ampVol=25000.0, bagVol=500.0, defaultPumpRate=12.0, selectedBagType=3, reference=ref("Heparin"), isCustom=false),
        Drug(drugName="Insulin", unit="unit/hr", drugConc=0, ampVol=100.0, bagVol=100.0, defaultPumpRate=2.0, selectedBagType=3, reference=ref("Insulin"), isCustom=false),
        Drug(drugName="Isoprenaline", unit="\u03bcg/min", drugConc=0, ampVol=2.0, bagVol=500.0, defaultPumpRate=1.0, selectedBagType=0, reference=ref("Isoprenaline"), isCustom=false),
        Drug(drugName="Ketamine", unit="mg/kg/hr", drugConc=0, ampVol=200.0, bagVol=100.0, defaultPumpRate=0.3, selectedBagType=0, reference=ref("Ketamine"), isCustom=false),
        Drug(drugName="Labetalol", unit="mg/min", drugConc=0, ampVol=200.0, bagVol=200.0, defaultPumpRate=1.0, selectedBagType=0, reference=ref("Labetalol"), isCustom=false),
        Drug(drugName="Levosimendan", unit="\u03bcg/kg/min", drugConc=0, ampVol=12.5, bagVol=250.0, defaultPumpRate=0.1, selectedBagType=0, reference=ref("Levosimendan"), isCustom=false),
        Drug(drugName="Lidocaine", unit="mg/min", drugConc=0, ampVol=2000.0, bagVol=500.0, defaultPumpRate=1.0, selectedBagType=0, reference=ref("Lidocaine"), isCustom=false),
        Drug(drugName="Magnesium ACLS", unit="mg/hr", drugConc=0, ampVol=2000.0, bagVol=100.0, defaultPumpRate=500.0, selectedBagType=0, reference=ref("Magnesium ACLS"), isCustom=false),
        Drug(drugName="Metaraminol", unit="mg/hr", drugConc=0, ampVol=20.0, bagVol=40.0, defaultPumpRate=2.0, selectedBagType=0, reference=ref("Metaraminol"), isCustom=false),
        Drug(drugName="Midazolam", unit="\u03bcg/kg/hr", drugConc=0, ampVol=60.0, bagVol=60.0, defaultPumpRate=20.0, selectedBagType=0, reference=ref("Midazolam"), isCustom=false),
        Drug(drugName="Milrinone", unit="\u03bcg/kg/min", drugConc=0, ampVol=10.0, bagVol=50.0, defaultPumpRate=0.375, selectedBagType=0, reference=ref("Milrinone"), isCustom=false),
        Drug(drugName="Morphine", unit="\u03bcg/kg/hr", drugConc=0, ampVol=50.0, bagVol=50.0, defaultPumpRate=10.0, selectedBagType=0, reference=ref("Morphine"), isCustom=false),
        Drug(drugName="NTG", unit="\u03bcg/min", drugConc=0, ampVol=50.0, bagVol=500.0, defaultPumpRate=5.0, selectedBagType=0, reference=ref("NTG"), isCustom=false),
        Drug(drugName="Naloxone", unit="mg/hr", drugConc=0, ampVol=2.0, bagVol=50.0, defaultPumpRate=0.1, selectedBagType=0, reference=ref("Naloxone"), isCustom=false),
        Drug(drugName="Nicardipine", unit="mg/hr", drugConc=0, ampVol=25.0, bagVol=250.0, defaultPumpRate=5.0, selectedBagType=0, reference=ref("Nicardipine"), isCustom=false),
        Drug(drugName="Nimodipine", unit="\u03bcg/kg/hr", drugConc=0, ampVol=10.0, bagVol=50.0, defaultPumpRate=15.0, selectedBagType=0, reference=ref("Nimodipine"), isCustom=false),
        Drug(drugName="Nitroprusside", unit="\u03bcg/kg/min", drugConc=0, ampVol=50.0, bagVol=50.0, defaultPumpRate=0.3, selectedBagType=0, reference=ref("Nitroprusside"), isCustom=false),
        Drug(drugName="Norepinephrine", unit="\u03bcg/kg/min", drugConc=0, ampVol=8.0, bagVol=250.0, defaultPumpRate=0.1, selectedBagType=0, reference=ref("Norepinephrine"), isCustom=false),
        Drug(drugName="Octreotide", unit="\u03bcg/hr", drugConc=0, ampVol=500.0, bagVol=500.0, defaultPumpRate=25.0, selectedBagType=2, reference=ref("Octreotide"), isCustom=false),
        Drug(drugName="Pantoprazole", unit="mg/hr", drugConc=0, ampVol=80.0, bagVol=100.0, defaultPumpRate=8.0, selectedBagType=0, reference=ref("Pantoprazole"), isCustom=false),
        Drug(drugName="Phenylephrine", unit="mg/min", drugConc=0, ampVol=100.0, bagVol=200.0, defaultPumpRate=0.04, selectedBagType=0, reference=ref("Phenylephrine"), isCustom=false),
        Drug(drugName="Propofol", unit="mg/kg/hr", drugConc=0, ampVol=200.0, bagVol=20.0, defaultPumpRate=0.6, selectedBagType=0, reference=ref("Propofol"), isCustom=false),
        Drug(drugName="Salbutamol", unit="\u03bcg/min", drugConc=0, ampVol=5.0, bagVol=500.0, defaultPumpRate=5.0, selectedBagType=0, reference=ref("Salbutamol"), isCustom=false),
        Drug(drugName="Theophylline", unit="mg/kg/hr", drugConc=0, ampVol=500.0, bagVol=500.0, defaultPumpRate=0.4, selectedBagType=0, reference=ref("Theophylline"), isCustom=false),
        Drug(drugName="Thiopental", unit="mg/kg/hr", drugConc=0, ampVol=500.0, bagVol=20.0, defaultPumpRate=3.0, selectedBagType=0, reference=ref("Thiopental"), isCustom=false),
        Drug(drugName="Vasopressin", unit="unit/min", drugConc=0, ampVol=20.0, bagVol=100.0, defaultPumpRate=0.03, selectedBagType=3, reference=ref("Vasopressin"), isCustom=false),
        Drug(drugName="Argatroban", unit="\u03bcg/kg/min", drugConc=0, ampVol=250.0, bagVol=250.0, defaultPumpRate=2.0, selectedBagType=0, reference=ref("Argatroban"), isCustom=false),
        Drug(drugName="Alprostadil", unit="\u03bcg/kg/min", drugConc=0, ampVol=500.0, bagVol=50.0, defaultPumpRate=0.05, selectedBagType=2, reference=ref("Alprostadil"), isCustom=false),
        Drug(drugName="Remifentanil", unit="\u03bcg/kg/min", drugConc=0, ampVol=2.0, bagVol=40.0, defaultPumpRate=0.1, selectedBagType=0, reference=ref("Remifentanil"), isCustom=false),
        Drug(drugName="Rocuronium", unit="mg/kg/hr", drugConc=0, ampVol=500.0, bagVol=500.0, defaultPumpRate=0.3, selectedBagType=0, reference=ref("Rocuronium"), isCustom=false),
        Drug(drugName="Somatostatin", unit="\u03bcg/hr", drugConc=0, ampVol=3.0, bagVol=50.0, defaultPumpRate=250.0, selectedBagType=0, reference=ref("Somatostatin"), isCustom=false),
        Drug(drugName="Oxytocin", unit="unit/min", drugConc=0, ampVol=10.0, bagVol=1000.0, defaultPumpRate=0.001, selectedBagType=3, reference=ref("Oxytocin"), isCustom=false),
        Drug(drugName="Alteplase (tPA)", drugConc=0, ampVol=50.0, bagVol=50.0, defaultPumpRate=0.9, selectedBagType=0, unit="mg/kg/hr", reference=ref("Alteplase"), isCustom=false),
        Drug(drugName="Tranexamic Acid", unit="mg/kg/hr", drugConc=0, ampVol=1000.0, bagVol=100.0, defaultPumpRate=1.0, selectedBagType=0, reference=ref("Tranexamic_Acid"), isCustom=false),
        Drug(drugName="Bivalirudin", drugConc=0, ampVol=250.0, bagVol=50.0, defaultPumpRate=1.75, selectedBagType=0, unit="mg/kg/hr", reference=ref("Bivalirudin"), isCustom=false),
        Drug(drugName="Hydromorphone", drugConc=0, ampVol=10.0, bagVol=50.0, defaultPumpRate=0.5, selectedBagType=0, unit="mg/hr", reference=ref("Hydromorphone"), isCustom=false),
        Drug(drugName="Clevidipine", drugConc=0, ampVol=50.0, bagVol=100.0, defaultPumpRate=2.0, selectedBagType=0, unit="mg/hr", reference=ref("Clevidipine"), isCustom=false),
        Drug(drugName="Terlipressin", drugConc=0, ampVol=1.0, bagVol=50.0, defaultPumpRate=0.08, selectedBagType=0, unit="mg/hr", reference=ref("Terlipressin"), isCustom=false)
    )
}

suspend fun saveMyDrugs(context: Context, myDrugs: List<Drug>) = withContext(Dispatchers.IO) {
    // The whole list is serialized at once. writeText replaces the previous file content, so
    // entries missing from myDrugs are gone after saving.
    val json = Gson().toJson(myDrugs)
    File(context.filesDir, "myDrugs.json").writeText(json)
}

suspend fun saveMyAdvanceDrugs(context: Context, myAdvanceDrugs: List<AdvanceDrug>) =
    withContext(Dispatchers.IO) {
        // Works like saveMyDrugs, but writes the full AdvanceDrug list to its own file.
        // updateMyAdvanceDrugs depends on that file name when it reads the data back.
        val json = Gson().toJson(myAdvanceDrugs)
        File(context.filesDir, "myAdvanceDrugs.json").writeText(json)
    }

suspend fun deleteFile(context: Context, fileName: String) = withContext(Dispatchers.IO) {
    // The name is resolved inside filesDir, the same directory the save functions write to.
    val file = File(context.filesDir, fileName)
    // Calling this for a missing file does nothing. The Boolean returned by delete() is discarded,
    // so the caller never learns whether deletion failed.
    if (file.exists()) {
        file.delete()
    }
}

suspend fun checkFileExists(context: Context, fileName: String): Boolean = withContext(Dispatchers.IO) {
    // Checks the same filesDir location used by the save and delete functions.
    File(context.filesDir, fileName).exists()
}

suspend fun updateMyAdvanceDrugs(context: Context) = withContext(Dispatchers.IO) {
    // If the file does not exist, nothing happens and no file is created.
    val file = File(context.filesDir, "myAdvanceDrugs.json")
    if (file.exists()) {
        val myAdvanceDrugs = mutableListOf<AdvanceDrug>()
        // The whole file is read into memory. If the JSON is malformed, Gson's fromJson throws
        // below, and the exception propagates out of this call without saving anything.
        val savedAdvanceStr = file.readText()
        // The full stored JSON is logged under the "AdvanceFile" tag.
        Log.d("AdvanceFile", savedAdvanceStr)

        // Convert the string back to an array
        val savedAdvanceArr = Gson().fromJson(savedAdvanceStr, Array<AdvanceDrug>::class.java)
        // The list is rebuilt from the stored array, so the save below writes back every stored
        // entry. An empty file, which Gson reads as null, gives an empty list.
        myAdvanceDrugs.addAll(
            savedAdvanceArr.orEmpty().toList()
        )

        // Update the desired calculation method
        myAdvanceDrugs.forEach { it.desiredCalculationMethod += 1 }
        // The save overwrites the file with the incremented values, so the update is not
        // idempotent. A stored desiredCalculationMethod of 0 becomes 1 after one call and 2 after
        // a second. Calling saveMyAdvanceDrugs switches context to Dispatchers.IO again, which is
        // harmless inside this block.
        saveMyAdvanceDrugs(context, myAdvanceDrugs)
    }
}
