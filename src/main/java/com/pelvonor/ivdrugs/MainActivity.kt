package com.pelvonor.ivdrugs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import kotlinx.coroutines.launch

open class MainActivity : AppCompatActivity() {

    var currentVersionCode: Int = 0
    private lateinit var viewModel: MainViewModel
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        MobileAds.initialize(this) {}

        // Check for migrations
        checkAndRunMigrations()

        // Counted only on a fresh start, so rotation and other recreation don't count as opens.
        // The prompt fires on exactly the tenth open and never again.
        if (savedInstanceState == null) {
            val preferencesmanager: PreferencesManager = PreferencesManager(this)
            val openTimes: Int = preferencesmanager.getInt("open_times", 0) + 1
            preferencesmanager.saveInt("open_times", openTimes)
            
            viewModel.showRatingPrompt.value = openTimes == 10
        }

        handleIntentData(intent)

        setContent {
            ContentView(viewModel)
        }
    }


    private fun checkAndRunMigrations() {
        val prefs = getSharedPreferences("version", Context.MODE_PRIVATE)
        val lastVersion = prefs.getInt("versionCode", 0) // 0 means never run

        try {
            // longVersionCode is narrowed to Int. If the lookup fails it stays 0, and 0 is what
            // gets saved.
            currentVersionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            Log.d("VERSION", "$currentVersionCode")
        } catch (e: PackageManager.NameNotFoundException) {
        }


        if (currentVersionCode != lastVersion) {
            Log.d("MainActivity", "New version: $currentVersionCode (was $lastVersion)")

            // --- MIGRATIONS GO HERE ---
            if (lastVersion < 34) {
                // Runs asynchronously. The version is saved below without waiting for this to
                // finish.
                lifecycleScope.launch{
                    updateMyAdvanceDrugs(this@MainActivity)
                }
            }

            // Save the new version so this doesn't run again
            prefs.edit { putInt("versionCode", currentVersionCode) }
        }
    }

    /**
     * Links that arrive while this activity already exists come here instead of onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            handleIntentData(it)
        }
    }
    private fun handleIntentData(intent: Intent) {
        val appLinkData: Uri? = intent.data
        appLinkData?.let { uri ->

            val gson = Gson()
            // The tab is switched even without data. A missing tab falls back to "dose". Tabs
            // other than "dose" and "advance" preload nothing.
            viewModel.selectedTab.value = uri.getQueryParameter("tab") ?: "dose"

            val drugDataString = uri.getQueryParameter("data")

            drugDataString?.let { data ->
                when (viewModel.selectedTab.value) {
                    "dose" -> {
                        // If the JSON fails to parse, the preload keeps its previous value.
                        try {
                            // Parse the JSON string back into a Drug object
                            val drug = gson.fromJson(data, Drug::class.java)
                            // Set the preloadDrug state with the parsed Drug object, to preload the new drug
                            viewModel.preloadDrug.value = drug
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        Log.d("MainActivity", "preloadDrug: ${viewModel.preloadDrug.value}")
                    }

                    "advance" -> {
                        try {
                            // Parse the JSON string back into an AdvanceDrug object
                            val advanceDrug = gson.fromJson(data, AdvanceDrug::class.java)
                            // Set the preloadAdvanceDrug state with the parsed AdvanceDrug object, to preload the new drug
                            viewModel.preloadAdvanceDrug.value = advanceDrug
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        Log.d("MainActivity", "preloadAdvanceDrug: ${viewModel.preloadAdvanceDrug.value}")
                    }
                }
            }
        }
    }

    /**
     * Always false.
     */
    protected fun newVersionCheck(): Boolean {
        return false
    }
}
