/*
 * Reads myDrugs.json from the app's files directory, parses it with Gson as an array of Drug, and
 * appends the entries to the caller's list.
 */
package com.pelvonor.ivdrugs

import android.content.Context

import com.google.gson.Gson

import java.io.File

fun doseViewLoadMyDrugs(context: Context, loadedDrugs: MutableList<Drug>) {
    val filePath = File(context.filesDir, "myDrugs.json")
    // readText throws if the file is missing or unreadable, and nothing here catches it.
    val json = filePath.readText()
    val arr = Gson().fromJson(json, Array<Drug>::class.java)
    if (arr != null) loadedDrugs.addAll(arr)
}
