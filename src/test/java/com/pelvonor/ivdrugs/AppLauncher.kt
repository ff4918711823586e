/*
 * Launches MainActivity under Robolectric and prints every visible semantics text as an indented
 * tree. The launch link comes from the launch.uri system property when one is given. launch visits
 * each root, and printNode recurses through the children of each node.
 */
package com.pelvonor.ivdrugs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in its host (Robolectric) and prints what the screen shows. Not a test: run it with
 * `mvn -B -q -o test -Dtest=AppLauncher [-Dlaunch.uri='https://share.example/load?tab=dose&data=...']`.
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // A blank property is passed on as null, so no link is given to the activity.
        launchMain(System.getProperty("launch.uri")?.takeIf { it.isNotBlank() })
        compose.waitForIdle()
        println("=== MainActivity shows:")
        // A dialog is a root of its own beside the activity's.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printNode(it, "") }
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        // Gathers displayed text, typed field content and content descriptions, then drops blank
        // entries. Children are indented one step deeper only below nodes that printed something,
        // so silent layout wrappers add no depth.
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        val shown = texts.filter { it.isNotBlank() }
        if (shown.isNotEmpty()) println(indent + shown.joinToString(" | "))
        node.children.forEach { printNode(it, if (shown.isNotEmpty()) "$indent  " else indent) }
    }
}
