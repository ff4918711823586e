/*
 * Calculates an intravenous infusion in one of two ways: the time needed to run a volume at a
 * given rate, or the rate needed to run it in a given time. The answer is shown on a Compose
 * screen. All inputs and results live in remembered state inside RateView. Each input handler
 * writes its state and then calls the local calcRate, which reads the same state, recomputes the
 * output fields and sets the low-flow warning flag. A rate can be typed, set with a slider, or
 * measured by tapping along with the drips, which times the taps and converts them to drops per
 * minute. Once a result exists, a report dialog can be opened with a text summary of the inputs
 * and the result.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Takes no parameters and keeps every value in remember, so state survives recomposition but is
 * lost when the composable leaves the composition; the opt-in covers the experimental Material 3
 * segmented button APIs used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RateView() {
    // Volume and velocity are kept as raw text so partial or invalid input can stay in the field;
    // calcRate parses them and treats text that fails to parse as 0.
    val volume = remember { mutableStateOf("") }
    val velocity = remember { mutableStateOf("") }
    // Index into velocityUnits where 0 is ml/hr, 1 is ml/min and 2 is gtt/min; every when in
    // calcRate depends on this order.
    val velocityUnit = remember { mutableIntStateOf(0) }
    // Drops per ml, used only when the unit is gtt/min; starts at 60, and the first tap of a drip
    // measurement sets it to 15.
    val dropFactor = remember { mutableIntStateOf(60) }
    // In time mode hours and minutes hold the computed result; in velocity mode they are the
    // chosen duration input.
    val hours = remember { mutableIntStateOf(0) }
    val minutes = remember { mutableIntStateOf(0) }
    // 0 computes infusion time from volume and velocity; 1 computes velocity from volume and
    // duration.
    val calculationType = remember { mutableIntStateOf(0) }
    val expandedHours = remember { mutableStateOf(false) }
    val expandedMinutes = remember { mutableStateOf(false) }
    // Rebuilt on each recomposition; a label's position here is the stored unit index, and the
    // dropdown callbacks map a chosen label back with indexOf.
    val velocityUnits = listOf("ml/hr", "ml/min", "gtt/min")
    // Millisecond timestamp of the first tap in a drip measurement; null means no measurement is
    // running.
    val drippingTime = remember { mutableStateOf<Long?>(null) }
    // Taps made in the current measurement, shown under the tap icon.
    val dripCount = remember { mutableIntStateOf(0) }
    // Upper bound shared by both sliders; typing a velocity resets it, choosing hours can raise
    // it, and each slider can change it through onMaxValueChange.
    var velocitySliderMax = remember { mutableFloatStateOf(100f) }
    //WARNING
    val showLowFlowWarning = remember { mutableStateOf(false) }
    // Set by the report button and cleared by the dialog's dismiss callback.
    var showReportDialog = remember { mutableStateOf(false) }
    // Local function that closes over the state holders, so each call reads their current values.
    // Input handlers call it right after writing state. Switching mode does not call it, so the
    // shown result stays unchanged until the next input.
    fun calcRate() {
        // A volume that fails to parse becomes 0.0 and takes the clearing branch at the end, as
        // does an empty field.
        val volumeValue = toClinicalDoubleOrNull(volume.value) ?: 0.0
        val velocityValue = toClinicalDoubleOrNull(velocity.value) ?: 0.0


        //NOTE actual rate calculator
        if (volumeValue > 0) {



            // Time mode: the duration is computed in minutes, then split into hours and minutes.
            if (calculationType.intValue == 0) { // Calculate infusion time

                val hasValidVelocity = velocityValue > 0.0
                // Holds the duration in minutes, not a rate; each branch yields 0.0 when velocity
                // is not positive.
                val infusionRate = when (velocityUnit.intValue) {
                    // ml/hr: volume over rate gives hours, and times 60 gives minutes; 500 ml at
                    // 100 ml/hr gives 300.
                    0 -> if (hasValidVelocity) volumeValue / velocityValue * 60 else 0.0
                    // ml/min: volume over rate is already minutes; 250 ml at 5 ml/min gives 50.
                    1 -> if (hasValidVelocity) volumeValue / velocityValue else 0.0
                    // Dividing drops per minute by drops per ml gives ml per minute; 500 ml at 20
                    // gtt/min with factor 20 gives 500 / 1 = 500 minutes.
                    2 -> if (hasValidVelocity) volumeValue / (velocityValue / dropFactor.intValue) else 0.0
                    else ->0.0}

                // The velocity check also catches the 0.0 fallbacks above, so a missing rate gives
                // 0 hr 0 min and no warning instead of a zero-minute answer with a warning.
                if (infusionRate.isInfinite() || infusionRate.isNaN() || velocityValue <= 0.0) {
                    hours.intValue = 0
                    minutes.intValue = 0
                    showLowFlowWarning.value = false
                } else {

                    // roundToInt rounds to the nearest whole minute with ties going up, so 299.4
                    // becomes 299 and 299.5 becomes 300.
                    val ceilResInMins = infusionRate.roundToInt()

                    // Integer division and remainder split 500 minutes into 8 hr and 20 min.
                    hours.intValue = ceilResInMins / 60
                    minutes.intValue = ceilResInMins % 60
                    // WARNING
                    showLowFlowWarning.value = isLowFlowRate(
                        when (velocityUnit.intValue) {
                            // isLowFlowRate is always given ml/h, so each unit is converted first.
                            0 -> velocityValue // ml/h
                            1 -> velocityValue * 60 // ml/m -> scale to ml/h
                            // gtt/min times 60 gives drops per hour, and dividing by drops per ml
                            // gives ml/h; 20 gtt/min with factor 20 gives 60 ml/h.
                            2 -> (velocityValue*60) / dropFactor.intValue // gtt/m -> scale to ml/h
                            else -> 0.0
                        }
                    )


                }
            } else { // Calculate velocity

                // Duration chosen through the dropdowns or the slider, in minutes; zero makes
                // every branch below yield 0.0.
                val inTotalMins = hours.intValue * 60 + minutes.intValue
                val hasInfusionDuration = inTotalMins > 0
                val calculatedVelocity = when (velocityUnit.intValue) {
                    // 500 ml over 240 minutes gives 500 / 240 * 60 = 125 ml/hr.
                    0 -> if (hasInfusionDuration) volumeValue / inTotalMins * 60 else 0.0
                    1 -> if (hasInfusionDuration) volumeValue / inTotalMins else 0.0
                    // Volume times drops per ml is total drops; 500 ml with factor 20 over 500
                    // minutes gives 20 gtt/min.
                    2 -> if (hasInfusionDuration) (volumeValue * dropFactor.intValue) / inTotalMins else 0.0
                    else -> 0.0
                }
                // Writes the result into the same velocity text that time mode uses as input; the
                // text itself is produced by formatClinicalValue.
                velocity.value = formatClinicalValue(calculatedVelocity)
                // WARNING
                showLowFlowWarning.value = isLowFlowRate(
                    when (velocityUnit.intValue) {
                        // Same conversion to ml/h as in time mode, applied to the computed value.
                        0 -> calculatedVelocity // ml/h
                        1 -> calculatedVelocity * 60 // ml/m -> scale to ml/h
                        2 -> (calculatedVelocity*60) / dropFactor.intValue // gtt/m -> scale to ml/h
                        else -> 0.0
                    }
                )
            }
        } else {
            // No positive volume: clear the results
            hours.intValue = 0
            // Runs in both modes, so in velocity mode a missing volume also zeroes the chosen
            // duration.
            minutes.intValue = 0
            // Only the next statement is conditional; in time mode the velocity text is user input
            // and is left as typed.
            if (calculationType.intValue == 1)
            velocity.value = ""
            //WARNING
            showLowFlowWarning.value = false
        }

    }

    // Vertical scrolling lets the full form be reached when it is taller than the screen.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {


        // Mode selector; a click only sets calculationType and does not recalculate.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // index and count give this segment the shape of the first of two.
            SegmentedButton(
                selected = calculationType.intValue == 0,
                onClick = { calculationType.intValue = 0 },
                shape = SegmentedButtonDefaults.itemShape(
                    index = 0,
                    count = 2
                ), // Pass total count here
                enabled = true,
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = MaterialTheme.colorScheme.primaryContainer
                ),
                label = { Text(stringResource(R.string.calculate_infusion_time)) }
            )
            SegmentedButton(
                selected = calculationType.intValue == 1,
                onClick = { calculationType.intValue = 1 },
                shape = SegmentedButtonDefaults.itemShape(
                    index = 1,
                    count = 2
                ), // Pass total count here
                enabled = true,
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = MaterialTheme.colorScheme.primaryContainer
                ),
                label = { Text(stringResource(R.string.calculate_velocity)) }
            )
        }
        Spacer(Modifier.height(16.dp))

        // Volume
        InputRow(
            label = stringResource(R.string.volume),
            value = volume.value,
            onValueChange = {
                volume.value = it
                calcRate()
            },
            onDone = {},
            errorText = if (volume.value.isNotEmpty() && !isPositiveClinicalValue(volume.value)) {
                // Shown only for non-empty text that isPositiveClinicalValue rejects, so an empty
                // field shows no error.
                stringResource(R.string.required_positive_value)
            } else {
                null
            },
            trailingContent = { Text("ml") }
        )
        Spacer(Modifier.height(16.dp))

        // GIVEN VELOCITY
        if (calculationType.intValue == 0) {
            // Velocity is an input only in time mode. Each edit sets the slider maximum to five
            // times the number parsed with toFloatOrNull, so "40" gives 200; if that parse fails,
            // it falls back to 100.
            InputRow(
                label = stringResource(R.string.infusion_rate),
                value = velocity.value,
                onValueChange = {
                    velocity.value = it
                    velocitySliderMax.floatValue = (it.toFloatOrNull()?.times(5f)) ?: 100f
                    calcRate()
                },
                onDone = {},
                errorText = if (velocity.value.isNotEmpty() && !isPositiveClinicalValue(velocity.value)) {
                    stringResource(R.string.required_positive_value)
                } else {
                    null
                },
                trailingContent = {
                    DropdownMenuField(
                        options = velocityUnits,
                        selectedOption = velocityUnits[velocityUnit.intValue],
                        onOptionSelected = { selectedUnit ->
                            velocityUnit.intValue = velocityUnits.indexOf(selectedUnit)
                            calcRate()
                        }
                    )
                }
            )

            // Tap to determine flow rate
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {


                            if (drippingTime.value != null) {
                                // Calculate GTT/m (drops per minute) from the taps since the first one
                                val elapsedSeconds =
                                    (System.currentTimeMillis() - drippingTime.value!!) / 1000.0
                                // Rate is taps counted so far times 60 over the seconds since the
                                // first tap, truncated to a whole number of drops per minute.
                                val dripFlow = (dripCount.intValue * 60 / elapsedSeconds).toInt()

                                // Written as a whole number; the unit was already switched to
                                // gtt/min on the first tap.
                                velocity.value = dripFlow.toString()
                                // Incremented after the rate is computed, so the count used equals
                                // the number of intervals since the first tap; taps at 0 s, 4 s
                                // and 8 s give 1 * 60 / 4 = 15 and then 2 * 60 / 8 = 15.
                                dripCount.intValue++
                                calcRate()
                            } else {
                                // Start timer
                                drippingTime.value = System.currentTimeMillis()
                                // The first tap only starts the clock and the count; a rate needs
                                // at least a second tap.
                                dripCount.intValue = 1

                                // Forces gtt/min and a drop factor of 15, replacing any earlier
                                // choice, because the measurement counts drops.
                                velocityUnit.intValue = 2
                                dropFactor.intValue = 15

                                // The velocity text is unchanged here, so this recalculates it
                                // under the new unit and drop factor.
                                calcRate()

                            }
                        }
                    )
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,


                ) {
                    Image(
                        painter = painterResource(R.drawable.baseline_touch_app_24),
                        contentDescription = stringResource(R.string.tap_icon),
                        modifier = Modifier.size(36.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    // Number of taps in the current measurement; 0 after a reset.
                    Text(
                        text = "${dripCount.intValue}",
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }
                Spacer(Modifier.width(16.dp))
                Text(
                    text = stringResource(R.string.tap_here_synchronously_as_the_infusion_drips_to_measure_the_rate),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.tertiary,
                    fontSize = 14.sp
                )
                // Setting velocity to "0" makes calcRate clear the time result; clearing the
                // timestamp makes the next tap start a new measurement. The unit and drop factor
                // keep the values set by the first tap.
                Button(
                    onClick = {
                        velocity.value = "0"
                        drippingTime.value = null
                        dripCount.intValue = 0
                        calcRate()
                    },
                    modifier = Modifier.padding(start = 8.dp),
                    colors = ButtonDefaults.buttonColors(),
                    content = { Text("🔄 Reset", fontSize = 12.sp) }
                )
            }
            // The thumb position comes from plain toFloatOrNull, so text that fails that parse
            // shows as 0. Dragging writes formatted text and recalculates, and onMaxValueChange
            // writes the shared maximum.
            SliderWithMaxInput(
                value = velocity.value.toFloatOrNull() ?: 0f,
                onValueChange = {
                    velocity.value = formatClinicalValue(it)
                    calcRate()
                },
                maxValue = velocitySliderMax.floatValue,
                onMaxValueChange = {
                    velocitySliderMax.floatValue = it
                }
            )
        } else {


            // FROM MENU
            Text(
                stringResource(R.string.infusion_time),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Duration inputs for velocity mode: hours and minutes, each chosen from a menu.
            Row(
                modifier = Modifier.padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { // Hours

                // The text field is read-only; the empty clickable Box drawn over it with
                // matchParentSize catches taps and opens the menu.
                Box(
                    modifier = Modifier.weight(0.5f),
                    contentAlignment = androidx.compose.ui.Alignment.TopStart
                ) {
                    OutlinedTextField(
                        value = hours.intValue.toString(),
                        onValueChange = {
                            hours.intValue = it.toIntOrNull() ?: 0
                        },
                        readOnly = true,
                        textStyle = TextStyle(fontSize = 20.sp),
                        label = { Text(stringResource(R.string.hours)) },

                        )
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable(
                                onClick = {
                                    expandedHours.value = true
                                }
                            )
                    ) {}
                    // Offers 0 to 24 hours. A choice raises the shared slider maximum to the new
                    // total minutes when that is larger, so 5 hr with a maximum of 100 raises it
                    // to 300 and the slider can show the chosen duration.
                    DropdownMenu(
                        expanded = expandedHours.value,
                        onDismissRequest = { expandedHours.value = false },
                    ) {
                        (0..24).map { it.toString() }.forEach { hour ->
                            DropdownMenuItem(
                                onClick = {
                                    hours.intValue = hour.toInt()
                                    // Widen the slider when the chosen duration exceeds its maximum
                                    val totalMinutes = (hours.intValue * 60 + minutes.intValue).toFloat()
                                    if (totalMinutes > velocitySliderMax.floatValue) {
                                        velocitySliderMax.floatValue = totalMinutes
                                    }
                                    expandedHours.value = false
                                    calcRate()
                                },
                                text = { Text("$hour hr", fontSize = 20.sp) }
                            )
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                //Minutes
                Box(
                    modifier = Modifier.weight(0.5f),
                    contentAlignment = androidx.compose.ui.Alignment.TopStart
                ) {
                    OutlinedTextField(
                        value = minutes.intValue.toString(),
                        onValueChange = {
                            minutes.intValue = it.toIntOrNull() ?: 0
                        },
                        readOnly = true,
                        textStyle = TextStyle(fontSize = 20.sp),
                        label = { Text(stringResource(R.string.minutes)) },

                        )
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .clickable(
                                onClick = {
                                    expandedMinutes.value = true
                                }
                            )
                    ) {}
                    // Offers 0 to 59 minutes; unlike the hours menu, a choice here does not change
                    // the slider maximum.
                    DropdownMenu(
                        expanded = expandedMinutes.value,
                        onDismissRequest = { expandedMinutes.value = false },
                    ) {
                        (0..59).map { it.toString() }.forEach { minute ->
                            DropdownMenuItem(
                                onClick = {
                                    minutes.intValue = minute.toInt()
                                    expandedMinutes.value = false
                                    calcRate()
                                },
                                text = { Text("$minute min", fontSize = 20.sp) }
                            )
                        }
                    }
                }
            }
            // Slider value is the total duration in minutes; both parts are truncated, so 135.7
            // becomes 2 hr and 15 min. It uses the same maximum as the velocity slider.
            SliderWithMaxInput(
                value = (hours.intValue * 60 + minutes.intValue).toFloat(),
                onValueChange = {
                    hours.intValue = (it / 60).toInt()
                    minutes.intValue = (it % 60).toInt()
                    calcRate()
                },
                maxValue = velocitySliderMax.floatValue,
                onMaxValueChange = {
                    velocitySliderMax.floatValue = it
                }
            )
        }
        Spacer(Modifier.height(16.dp))

        // Flag set by calcRate from the rate converted to ml/h.
        if (showLowFlowWarning.value) {
            Text(
                text = stringResource(R.string.low_flow_rate_warning),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        // Result
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium)
                .padding(16.dp)
        ) {
            // The result box shows whichever value the current mode computes.
            if (calculationType.intValue == 0) {
                Text(
                    stringResource(R.string.infusion_time),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = hours.intValue.toString(),
                        modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("hr", fontSize = 24.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = minutes.intValue.toString(),
                        modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("min", fontSize = 24.sp)
                }
            } else {
                Text(
                    stringResource(R.string.infusion_rate),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty velocity, as left by the clearing branch of calcRate, is displayed
                    // as 0.0.
                    Text(
                        text = velocity.value.ifEmpty { "0.0" },
                        modifier = Modifier.weight(1f).align(Alignment.CenterVertically),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start
                    )
                    Spacer(Modifier.width(16.dp))
                    // Changing the unit here recalculates the velocity for the same volume and
                    // duration; 500 ml over 240 minutes changes from 125 ml/hr to about 2.08
                    // ml/min.
                    DropdownMenuField(
                        options = velocityUnits,
                        selectedOption = velocityUnits[velocityUnit.intValue],
                        onOptionSelected = { selectedRateUnit ->
                            velocityUnit.intValue = velocityUnits.indexOf(selectedRateUnit)
                            calcRate()
                        }
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))

        // Reporting is offered only once there is a result
        val volumeValue = toClinicalDoubleOrNull(volume.value)
        // Parses the same way as calcRate but does not turn a failed parse into 0. Time mode needs
        // a positive velocity and velocity mode a non-zero duration; otherwise no report button is
        // shown.
        val hasResult = volumeValue != null && volumeValue > 0.0 && if (calculationType.intValue == 0) {
            val velocityValue = toClinicalDoubleOrNull(velocity.value)
            velocityValue != null && velocityValue > 0.0
        } else {
            hours.intValue > 0 || minutes.intValue > 0
        }
        if (hasResult) {
            // The button only opens the dialog; the summary text is built below while the flag is
            // set.
            ReportErrorButton({ showReportDialog.value = true })
            Spacer(Modifier.height(8.dp))
        }

        if (showReportDialog.value) {
            // Plain-text summary rebuilt on each recomposition while the dialog is open, combining
            // localized labels with fixed unit texts.
            val inputs = buildString {
                append("${stringResource(R.string.volume)}: ${volume.value} ml")
                if (calculationType.intValue == 0) {
                    append("\n${stringResource(R.string.infusion_rate)}: ")
                    append("${velocity.value} ${velocityUnits[velocityUnit.intValue]}")
                } else {
                    append("\n${stringResource(R.string.infusion_time)}: ")
                    append("${hours.intValue} hr ${minutes.intValue} min")
                }
                // The drop factor only affects gtt/min calculations, so it is listed only for that
                // unit.
                if (velocityUnit.intValue == 2) {
                    append("\nDrop factor: ${dropFactor.intValue} gtt/ml")
                }
            }
            // Same value and wording that the result box shows for the current mode.
            val result = if (calculationType.intValue == 0) {
                "${stringResource(R.string.infusion_time)}: ${hours.intValue} hr ${minutes.intValue} min"
            } else {
                "${stringResource(R.string.infusion_rate)}: ${velocity.value} ${velocityUnits[velocityUnit.intValue]}"
            }
            val calculationName = if (calculationType.intValue == 0) {
                stringResource(R.string.infusion_time)
            } else {
                stringResource(R.string.infusion_rate)
            }
            // The dismiss callback clears the flag, which removes the dialog from the composition.
            ReportErrorDialog(calculationName, inputs, result, { showReportDialog.value = false })
        }

        // Receives the drop factor and unit state holders themselves, not their values, plus a
        // callback that reruns calcRate.
        DrugFactorView(dropFactor, velocityUnit) { calcRate() }
    }

}
