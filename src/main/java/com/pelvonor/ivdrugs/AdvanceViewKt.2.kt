package com.pelvonor.ivdrugs

import android.util.Log
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Rate and dose calculation, loading a selected drug into the screen state, and the
// small state setters those steps use.
class AdvanceViewKt {
    companion object {

        /**
         * Recomputes every derived field from the current inputs. Any early return leaves the
         * fields it has not reached with their previous values. Text inputs that fail to parse
         * count as 0.0.
         */
        fun calcRate(
            rateUnit: MutableIntState, dropFactor: MutableIntState, drugAmount: MutableState<String>,
            volume: MutableState<String>, calcMethod: MutableIntState, weight: MutableState<String>,
            desiredWeightDose: MutableState<String>, desiredConcentration: MutableState<String>,
            desiredDrugAmount: MutableState<String>, desiredVolume: MutableState<String>,
            dose: MutableState<String>, infusionRate: MutableState<String>, doseUnit: MutableState<String>,
            shareLink: MutableState<String>, requiredVolume: MutableState<String>,
            differenceText: MutableState<String>, lowFlowRate: MutableState<Boolean>,
            isKg: MutableState<Boolean>, stockConcentration: MutableDoubleState,
            drugUnit: MutableIntState, stockConcentrationPercent: MutableDoubleState,
            desiredConcentrationUnit: MutableIntState, differenceNegative: MutableState<Boolean>
        ) {
            var tempWeight: Double
            var tempDesiredWeightDose: Double
            var tempDesiredConcentration: Double
            var tempDesiredDrugAmount: Double
            var tempDesiredVolume: Double
            var tempInfusionRate: Double
            var tempDose: Double
            var rate_mlhr: Double

            // When checkInputComplete fails, the derived outputs are cleared so an old result does
            // not stay next to new inputs.
            if (
                !checkInputComplete(drugAmount, volume, calcMethod, weight, desiredWeightDose, desiredConcentration, desiredDrugAmount, desiredVolume, dose, infusionRate, doseUnit)
            ) {
                // Inputs incomplete: clear the results
                setShareLink(shareLink, "")
                setRequiredVolume(requiredVolume, "")
                setVolumeDifference(differenceText, "")
                setLowFlowRate(lowFlowRate, false)
                // If calcMethod is set to Drug amount only, don't reset the volume
                if (calcMethod.intValue != 3) {
                    // In method 3 the infusion rate and desired volume are inputs, so they are
                    // cleared here only in the methods that compute them.
                    setInfusionRate(infusionRate, "")
                    setDesiredVolume(desiredVolume, "")
                }
                return
            }

            // Check input complete done and all values provided

            tempWeight = getWeight(weight).toClinicalDoubleOrNull() ?: 0.0
            tempDesiredWeightDose = getDesiredWeightDose(desiredWeightDose).toClinicalDoubleOrNull() ?: 0.0
            tempDesiredConcentration = getDesiredConcentration(desiredConcentration).toClinicalDoubleOrNull() ?: 0.0
            tempDesiredDrugAmount = getDesiredDrugAmount(desiredDrugAmount).toClinicalDoubleOrNull() ?: 0.0
            tempDesiredVolume = getDesiredVolume(desiredVolume).toClinicalDoubleOrNull() ?: 0.0
            tempInfusionRate = getInfusionRate(infusionRate).toClinicalDoubleOrNull() ?: 0.0
            tempDose = getDose(dose).toClinicalDoubleOrNull() ?: 0.0

            if (!isKilogram(isKg)) {
                // 0.45359237 kg per lb, so 150 lb becomes about 68.04 kg. Every weight-based step
                // below expects kg.
                tempWeight*=0.45359237 //Change Lbs to kg
            }


            // 0=ml/hr, 1=ml/min, 2=drops/min
            when (rateUnit.intValue) {
                0 -> rate_mlhr = tempInfusionRate       // ml/hr
                1 -> rate_mlhr = tempInfusionRate * 60  // ml/min to ml/hr
                // Drops per minute divided by drops per ml gives ml per minute, then times 60
                // gives ml/hr. For example, 20 drops/min with a factor of 20 gives 60 ml/hr.
                2 -> rate_mlhr = tempInfusionRate * 60 / dropFactor.intValue // drops/min to ml/hr
                else -> rate_mlhr = 0.0
            }

            // Recomputed only when the stored value is 0.0. A nonzero stored value is used as it
            // is.
            if (getStockConcentration(stockConcentration) == 0.0) {
                // ensure stockConc is up to date
                calculateStockConcentration(drugAmount, volume, stockConcentration, drugUnit, stockConcentrationPercent)
            }

            // Convert desiredConcentration unit to mg/ml
            val desiredConcentrationMgml = when (getDesiredConcentrationUnit(desiredConcentrationUnit)) {
                0 -> {tempDesiredConcentration}         // mg/ml
                1 -> {tempDesiredConcentration * 1000}  // g/ml to mg/ml
                2 -> {tempDesiredConcentration / 1000}  // µg/ml to mg/ml
                // A percent is grams per 100 ml, so 0.9 becomes 9 mg/ml.
                4 -> {tempDesiredConcentration * 10}   // %        1g/dl = 1g/10ml = 10mg/ml
                3 -> {tempDesiredConcentration}         // mg/dl
                else -> {0.0}
            }

            // Desired Weight per KG (mg/kg or mcg/kg)
            var weightDoseMgKg = if (isKilogram(isKg)) tempDesiredWeightDose else tempDesiredWeightDose/0.45359237

            // Required Concentration (mg/ml)
            var stockConcentrationMgml = getStockConcentration(stockConcentration)
            var desiredDrugAmountMg = tempDesiredDrugAmount

            // Adjust units
            when (getDrugUnit(drugUnit)) {
                // The drug unit scales the drug amount, the stock concentration and the weight
                // dose alike. The desired concentration is already in mg/ml from its own unit. Any
                // drug unit other than 0 to 2 leaves all three unscaled.
                0 -> {                                      // mg
                    // Nothing
                }
                // For example, 2 g becomes 2000 mg.
                1 -> {                                      // g to mg
                    desiredDrugAmountMg *= 1000
                    stockConcentrationMgml *= 1000
                    weightDoseMgKg *= 1000
                }
                2 -> {                                      // µg to mg
                    desiredDrugAmountMg /= 1000
                    stockConcentrationMgml /= 1000
                    weightDoseMgKg /= 1000
                }
            }

            Log.d(
                "Var: ",
                "weightKg: ${tempWeight}, " +
                        " desiredWeightDose: ${tempDesiredWeightDose}, desiredConcentration: ${tempDesiredConcentration}, desiredDrugAmount: ${tempDesiredDrugAmount}, " +
                        "desiredVolume: ${tempDesiredVolume}, infusionRate: ${tempInfusionRate}, dose: ${tempDose}, rate_mlhr: $rate_mlhr, " +
                        "stockConcentration: ${getStockConcentration(stockConcentration)}, stockConcentrationPercent: ${getStockConcentrationPercent(stockConcentrationPercent)}, " +
                        "desiredConcentrationMgml: $desiredConcentrationMgml, weightDoseMgKg: $weightDoseMgKg, stockConcentrationMgml: $stockConcentrationMgml, " +
                        "desiredDrugAmountMg: $desiredDrugAmountMg"
            )

            // Select clinical method
            when (getCalculationMethod(calcMethod)) {
                // Method 1 replaces the entered drug amount with weight dose times kg. For
                // example, 0.1 mg/kg at 70 kg gives 7 mg, and at 2 mg/ml that is 3.5 ml.
                1 ->
                {
                    // desiredDrugAmount = weightDose * weightKg
                    // desiredVolume = desiredDrugAmount/desiredConcentration
                    desiredDrugAmountMg = weightDoseMgKg * tempWeight
                    // A zero desired concentration gives 0.0 here rather than dividing by zero.
                    val desiredVolumeMl =
                        if (desiredConcentrationMgml == 0.0) 0.0
                        else desiredDrugAmountMg / desiredConcentrationMgml
                    setDesiredVolume(desiredVolume, formatClinicalValue(desiredVolumeMl))

                }
                2 ->
                {

                    // desiredDrugAmount = Total drug dose
                    // desiredVolume = desiredDrugAmount/desiredConcentration
                    val desiredVolumeMl =
                        if (desiredConcentrationMgml == 0.0) 0.0
                        else desiredDrugAmountMg / desiredConcentrationMgml
                    setDesiredVolume(desiredVolume, formatClinicalValue(desiredVolumeMl))
                }
                // If the helper returns null, calcRate stops. Required volume, difference, rate
                // and share link then keep their earlier values.
                3 ->
                {

                    // User decides volume and drug amount
                    desiredDrugAmountMg = calculateMethod3DrugAmountMg(
                        tempDose, getDoseUnit(doseUnit), tempWeight, tempDesiredVolume, rate_mlhr
                    ) ?: return
                }
            }

            // Calculate required volume from desired Drug Amount and stock
            var volumeNecessaryToAchieveDrugAmountMl = calculateRequiredStockVolumeMl(desiredDrugAmountMg, stockConcentrationMgml) ?: return

            // Get difference between the desiredVolume and the required vol to achive desired drug amount

            val desiredVolumeNumber = getDesiredVolume(desiredVolume).toDoubleOrNull() ?: return
            // By this point both the required stock volume and the desired volume have parsed.
            // Otherwise calcRate has already returned. A positive result is the volume left over
            // after the stock: 100 ml desired minus 20 ml stock gives 80. A negative result sets
            // differenceNegative.
            val volumeDifference = desiredVolumeNumber - volumeNecessaryToAchieveDrugAmountMl
            setDifferenceNegative(differenceNegative, volumeDifference < 0.0)
            setRequiredVolume(requiredVolume, formatClinicalValue(volumeNecessaryToAchieveDrugAmountMl))
            setVolumeDifference(differenceText, formatClinicalValue(volumeDifference))

            // Methods 1 and 2 derive the rate from the dose. Method 3 keeps the rate the user
            // entered.
            if (getCalculationMethod(calcMethod) != 3) { // If Drug amount calculation is not selected

                // Convert dose to mg/hr if need to
                tempDose = when (getDoseUnit(doseUnit)) {
                    "mg/hr" -> {tempDose}
                    "mg/min" -> {tempDose * 60}
                    "\u03bcg/min" -> {tempDose/1000 * 60}
                    "\u03bcg/hr" -> {tempDose/1000}
                    "\u03bcg/kg/hr" -> {tempDose/1000 * tempWeight}
                    "\u03bcg/kg/min" -> {tempDose/1000 * tempWeight * 60}
                    "mg/kg/hr" -> {tempDose * tempWeight }
                    "mg/kg/min" -> {tempDose * tempWeight * 60 }
                    "unit/hr" -> { tempDose }
                    "unit/min" -> { tempDose * 60 }
                    "unit/kg/hr" -> { tempDose * tempWeight }
                    "unit/kg/min" -> { tempDose * tempWeight * 60 }
                    else -> {
                        // An unknown dose unit gives 0 mg/hr, and so a computed rate of 0.
                        // Unit-based doses pass through unchanged and are treated like mg. For
                        // example, 5 µg/kg/min at 70 kg is 5/1000 × 70 × 60 = 21 mg/hr.
                        0.0
                    }
                }

                val requiredRate =
                    if (desiredConcentrationMgml == 0.0) {
                        0.0
                    } else {
                        // mg/hr divided by mg/ml gives ml/hr. For example, 21 mg/hr at 4 mg/ml
                        // gives 5.25 ml/hr.
                        tempDose / desiredConcentrationMgml // ml/hr
                    }

                //Adjust rate result to the rate unit
                when (rateUnit.intValue) {
                    0 -> {setInfusionRate(infusionRate, formatClinicalValue(requiredRate))}                                // ml/hr
                    1 -> {setInfusionRate(infusionRate, formatClinicalValue(requiredRate/60))}                             // ml/hr to ml/min
                    // ml/hr times drops per ml, divided by 60, gives drops/min. For example, 60
                    // ml/hr with a factor of 20 gives 20 drops/min. An unknown rate unit leaves
                    // the rate field unchanged.
                    2 -> {setInfusionRate(infusionRate, formatClinicalValue(requiredRate * dropFactor.intValue/60))}       // ml/hr to drops/min
                }

                // The low-flow check always uses ml/hr, whatever unit is displayed.
                setLowFlowRate(lowFlowRate, isLowFlowRate(requiredRate))
            } else {

                // Method 3 checks the entered rate after its conversion to ml/hr.
                setLowFlowRate(lowFlowRate, isLowFlowRate(rate_mlhr))
            }

            // The share link is rebuilt only after a full pass. Each early return above leaves it
            // as it was.
            updateShareLink(
                rateUnit, dropFactor, drugAmount, volume, drugUnit, desiredWeightDose, desiredVolume, desiredConcentration, desiredDrugAmount, desiredConcentrationUnit, calcMethod, dose, doseUnit, infusionRate, shareLink
            )
        }

        /**
         * Copies the selected drug's stored inputs into the screen state, then recomputes. Weight
         * and isKg are not taken from the drug, so the current patient weight is kept. With no
         * selection, the screen is reset instead.
         */
        private fun loadSelectedDrug(
            rateUnit: MutableIntState, dropFactor: MutableIntState, selectedDrug: MutableState<AdvanceDrug>,
            drugAmount: MutableState<String>, volume: MutableState<String>, calcMethod: MutableIntState,
            desiredWeightDose: MutableState<String>, desiredVolume: MutableState<String>,
            desiredConcentration: MutableState<String>, desiredDrugAmount: MutableState<String>,
            dose: MutableState<String>, infusionRate: MutableState<String>, doseScale: MutableFloatState,
            drugUnit: MutableIntState, desiredConcentrationUnit: MutableIntState,
            doseUnit: MutableState<String>, weight: MutableState<String>, shareLink: MutableState<String>,
            requiredVolume: MutableState<String>, differenceText: MutableState<String>,
            lowFlowRate: MutableState<Boolean>, isKg: MutableState<Boolean>,
            stockConcentration: MutableDoubleState, stockConcentrationPercent: MutableDoubleState,
            differenceNegative: MutableState<Boolean>
        ) {

            Log.d("AdvanceView", "loadSelectedDrug: ${getSelectedDrug(selectedDrug)}")

            if (getSelectedDrug(selectedDrug) != null) {
                setDrugAmount(drugAmount, getSelectedDrug(selectedDrug)!!.drugAmount.toString())
                setVolume(volume, getSelectedDrug(selectedDrug)!!.volume.toString())
                setCalculationMethod(calcMethod, getSelectedDrug(selectedDrug)!!.desiredCalculationMethod)
                setDesiredWeightDose(desiredWeightDose, getSelectedDrug(selectedDrug)!!.desiredWeightDose.toString())
                setDesiredVolume(desiredVolume, getSelectedDrug(selectedDrug)!!.desiredVolume.toString())
                setDesiredConcentration(desiredConcentration, getSelectedDrug(selectedDrug)!!.desiredConcentration.toString())
                setDesiredDrugAmount(desiredDrugAmount, getSelectedDrug(selectedDrug)!!.desiredDrugAmount.toString())
                setDose(dose, getSelectedDrug(selectedDrug)!!.dose.toString())
                setInfusionRate(infusionRate, getSelectedDrug(selectedDrug)!!.infusionRate.toString())
                // The dose scale is five times the drug's dose, so a dose of 2 sets it to 10.
                setDoseScale(doseScale, (getSelectedDrug(selectedDrug)!!.dose * 5).toFloat())
                setDrugUnit(drugUnit, getSelectedDrug(selectedDrug)!!.drugUnit)
                setDesiredConcentrationUnit(desiredConcentrationUnit, getSelectedDrug(selectedDrug)!!.desiredConcentrationUnit)
                setDoseUnit(doseUnit, getSelectedDrug(selectedDrug)!!.doseUnit)
                rateUnit.intValue = getSelectedDrug(selectedDrug)!!.rateUnit
                dropFactor.intValue = getSelectedDrug(selectedDrug)!!.dropFactor

                // Runs after every field above is set, so the calculation sees the new drug's
                // units, method and rate settings together.
                calcRate(
                    rateUnit, dropFactor, drugAmount, volume, calcMethod, weight, desiredWeightDose, desiredConcentration,
                    desiredDrugAmount, desiredVolume, dose, infusionRate, doseUnit, shareLink, requiredVolume, differenceText, lowFlowRate,
                    isKg, stockConcentration, drugUnit, stockConcentrationPercent, desiredConcentrationUnit, differenceNegative)
            } else {
                reset(rateUnit, drugAmount, volume, stockConcentration, stockConcentrationPercent, calcMethod, desiredWeightDose,
                    desiredVolume, desiredConcentration, desiredDrugAmount, requiredVolume, differenceText, dose, infusionRate,
                    drugUnit, desiredConcentrationUnit, doseUnit, selectedDrug)
            }
        }

            // Boolean state accessors used by a nested composable block
            private fun isFirstToggleOn(state: MutableState<Boolean>): Boolean = state.value
            private fun setFirstToggleOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
            private fun isSecondToggleOn(state: MutableState<Boolean>): Boolean = state.value
            private fun setSecondToggleOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }

            private fun setWeight(state: MutableState<String>, value: String) { state.value = value }
            private fun setDrugAmount(state: MutableState<String>, value: String) { state.value = value }
            fun setDrugUnit(state: MutableIntState, value: Int) { state.intValue = value }
            private fun setVolume(state: MutableState<String>, value: String) { state.value = value }
            private fun setStockConcentration(state: MutableDoubleState, value: Double) { state.doubleValue = value }
            private fun setStockConcentrationPercent(state: MutableDoubleState, value: Double) { state.doubleValue = value }
            private fun setDesiredWeightDose(state: MutableState<String>, value: String) { state.value = value }
            fun setDesiredVolume(state: MutableState<String>, value: String) { state.value = value }
            private fun setDesiredConcentration(state: MutableState<String>, value: String) { state.value = value }
            fun setDesiredConcentrationUnit(state: MutableIntState, value: Int) { state.intValue = value }
            private fun setDesiredDrugAmount(state: MutableState<String>, value: String) { state.value = value }
            private fun setRequiredVolume(state: MutableState<String>, value: String) { state.value = value }
            private fun setVolumeDifference(state: MutableState<String>, value: String) { state.value = value }
            private fun setDose(state: MutableState<String>, value: String) { state.value = value }
            fun setDoseUnit(state: MutableState<String>, value: String) { state.value = value }
            private fun setInfusionRate(state: MutableState<String>, value: String) { state.value = value }
            private fun setRateText(state: MutableState<String>, value: String) { state.value = value }
            private fun setSelectedDrug(state: MutableState<AdvanceDrug>, value: AdvanceDrug) {
                state.value = value
            }
            private fun setLoadedDrug(state: MutableState<AdvanceDrug>, value: AdvanceDrug) { state.value = value }
            private fun setDoseScale(state: MutableFloatState, value: Float) { state.floatValue = value }
            private fun setCalculationMethod(state: MutableIntState, value: Int) { state.intValue = value }
            private fun setRateUnit(state: MutableIntState, value: Int) { state.intValue = value }
            private fun setShareLink(state: MutableState<String>, value: String) { state.value = value }
            fun setResultText(state: MutableState<String>, value: String) { state.value = value }
            fun setDropFactor(state: MutableIntState, value: Int) { state.intValue = value }

    }
}
