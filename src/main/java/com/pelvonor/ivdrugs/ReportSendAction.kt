/*
 * Validates the comment, then sets the sending and error state through the caller's setter lambdas
 * and posts the report in the given scope.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Send handler of ReportErrorDialog. An empty comment only marks the field; otherwise the report
 * goes out through the backend client, and success thanks and closes while a failure keeps the
 * dialog open with the failure's message.
 */
internal class ReportSendAction(
    private val scope: CoroutineScope,
    private val comment: () -> String,
    private val commentError: (Boolean) -> Unit,
    private val isSending: (Boolean) -> Unit,
    private val sendError: (String?) -> Unit,
    private val calculatorName: String,
    private val inputs: String,
    private val result: String,
    private val email: () -> String,
    private val context: Context,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (comment().isBlank()) {
            commentError(true)
            return
        }
        // The old error is cleared before sending, so a retry does not still show the previous
        // failure.
        isSending(true)
        sendError(null)
        scope.launch {
            try {
                // comment() and email() are read again here, so the values sent are those current
                // when the coroutine runs.
                AiBackendClient().sendErrorReport(calculatorName, inputs, result, email(), comment())
                Toast.makeText(context, context.getString(R.string.report_error_thanks), Toast.LENGTH_SHORT).show()
                onDismiss()
            } catch (e: Exception) {
                sendError(e.message ?: context.getString(R.string.report_error_unknown))
            } finally {
                // Runs on success and failure alike; on success it runs after onDismiss.
                isSending(false)
            }
        }
    }
}
