/*
 * Compose UI for reporting a suspected calculation error. An outlined button in the error colour
 * is meant to open a dialog that shows the calculator name, inputs and result, and collects an
 * email and a comment. The dialog keeps its form state in remembered local variables and gives
 * them to ReportSendAction as getter and setter lambdas, so the action reads the current text when
 * it runs and writes validation, progress and failure back into that state. While isSending is
 * true, the fields, both buttons and outside dismissal are disabled.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun ReportErrorButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is kept and fillMaxWidth is chained after it, so the button always
    // spans the available width. The border uses the error colour at 50% alpha so it looks lighter
    // than the full-strength text.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.error
        ),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.5f))
    ) {
        Text(stringResource(R.string.report_error))
    }
}

@Composable
fun ReportErrorDialog(
    calculatorName: String,
    inputs: String,
    result: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Plain remember keeps these values only while the dialog stays composed. Closing and
    // reopening it starts from an empty email and comment with no errors.
    var email by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    var commentError by remember { mutableStateOf(false) }
    var isSending by remember { mutableStateOf(false) }
    // Null means no failure is shown. A non-null value is the message inserted into the failure
    // text below.
    var sendError by remember { mutableStateOf<String?>(null) }
    val dialogShape = RoundedCornerShape(24.dp)

    // ReportSendAction is built again on each recomposition, but it takes getters for comment and
    // email. Calling them returns the latest field contents, not the values captured when the
    // lambda was built.
    AlertDialog(
        onDismissRequest = {
            // The dialog cannot be dismissed while a report is being sent
            if (!isSending) {
                onDismiss()
            }
        },
        confirmButton = {
            Button(
                onClick = ReportSendAction(
                    scope = scope,
                    comment = { comment },
                    commentError = { value -> commentError = value },
                    isSending = { value -> isSending = value },
                    sendError = { value -> sendError = value },
                    calculatorName = calculatorName,
                    inputs = inputs,
                    result = result,
                    email = { email },
                    context = context,
                    onDismiss = onDismiss
                ),
                enabled = !isSending,
                shape = RoundedCornerShape(12.dp)
            ) {
                // The button is also disabled while sending, so the spinner replaces the label and
                // a second tap cannot start another send.
                SendLabel(isSending)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSending, shape = RoundedCornerShape(12.dp)) {
                // Cancel calls onDismiss directly. It is disabled while sending, matching the
                // guard in onDismissRequest.
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.report_error_title))
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The summary sits on surfaceVariant at 60% alpha so the read-only report data
                // stands apart from the editable fields.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                ) {
                    ReportSummary(calculatorName, inputs, result)
                }

                // Editing the email clears neither commentError nor sendError. Only edits to the
                // comment clear them.
                OutlinedTextField(
                    value = email,
                    onValueChange = { input ->
                        email = input
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.report_error_email)) },
                    enabled = !isSending,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                // Any keystroke clears both the validation flag and the send failure, so stale
                // messages disappear once the user changes the comment. The field shows between 3
                // and 6 lines.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { input ->
                        comment = input
                        commentError = false
                        sendError = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.report_error_comments)) },
                    placeholder = { Text(stringResource(R.string.report_error_comments_hint)) },
                    enabled = !isSending,
                    isError = commentError,
                    supportingText = { CommentSupport(commentError) },
                    maxLines = 6,
                    minLines = 3,
                    shape = RoundedCornerShape(12.dp)
                )

                // The message is passed as a format argument to report_error_send_failed and shown
                // in the error colour.
                sendError?.let { message ->
                    Text(
                        text = stringResource(R.string.report_error_send_failed, message),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        shape = dialogShape
    )
}

/**
 * An 18dp spinner with a 2dp stroke fits inside the button in place of the text.
 */
@Composable
private fun SendLabel(isSending: Boolean) {
    if (isSending) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(R.string.send))
    }
}

/**
 * Shows three label and value pairs: each label in labelMedium, followed by its value in
 * bodySmall.
 */
@Composable
private fun ReportSummary(calculatorName: String, inputs: String, result: String) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(stringResource(R.string.report_error_calculator), style = MaterialTheme.typography.labelMedium)
        Text(calculatorName, style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.report_error_inputs), style = MaterialTheme.typography.labelMedium)
        Text(inputs, style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.report_error_result), style = MaterialTheme.typography.labelMedium)
        Text(result, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Emits nothing when there is no error, so the field shows helper text only after validation has
 * failed.
 */
@Composable
private fun CommentSupport(commentError: Boolean) {
    if (commentError) {
        Text(stringResource(R.string.report_error_comment_required))
    }
}
