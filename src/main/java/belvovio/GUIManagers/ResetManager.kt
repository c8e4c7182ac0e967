/*
 * Puts shared form and session state kept on BaseCompatActivity back to empty values so a new
 * entry starts clean. ResetManager has no state of its own, and every write goes straight to
 * BaseCompatActivity members, so any code that reads them afterwards sees the cleared values. The
 * methods nest: ResetData runs ResetNonDemographicData, which first runs ResetAudiogram, then runs
 * ResetInstances, then clears a few more fields. ResetPatient stands apart and nothing here calls
 * it. Text fields become "", groups holding one num become null, and groups with checks and nums
 * lists have both emptied.
 */
package belvovio.GUIManagers

/**
 * Holds no fields, so any instance behaves the same, and calling a method twice just writes the
 * same empty values again.
 */
class ResetManager {

    /**
     * Clears the per-entry bookkeeping: flags back to false, counters back to 0 and date lists
     * emptied. Form values are left alone except dateOfEpisodeEntry, which ResetNonDemographicData
     * also clears, so either call alone empties it.
     */
    fun ResetInstances() {
        BaseCompatActivity.newEntry = false
        // clear() empties these lists in place rather than swapping in new ones, so any code
        // already holding one of these lists sees it empty.
        BaseCompatActivity.preopDates.clear()
        BaseCompatActivity.postopDates.clear()
        BaseCompatActivity.surgeryDates.clear()
        BaseCompatActivity.demographics = false
        BaseCompatActivity.preopAudiogramEntered = false
        BaseCompatActivity.postopAudiogramEntered = false
        BaseCompatActivity.preop = 0
        BaseCompatActivity.postop = 0
        BaseCompatActivity.surgery = 0
        BaseCompatActivity.preopAudiogram = 0
        BaseCompatActivity.postopAudiogram = 0
        // instance goes back to 1, not to 0 like the counters above, so code reading it right
        // after a reset sees 1.
        BaseCompatActivity.instance = 1
        BaseCompatActivity.entryType = ""
        BaseCompatActivity.dateOfEpisodeEntry.entryText = ""
    }

    /**
     * Clears only the audiogram: its date text and four series of seven slots (ra, la, rb and lb,
     * each numbered 1 to 7). Each num is set to null, so it reads as unset rather than 0. Calling
     * it alone clears one audiogram and keeps the rest of the form.
     */
    fun ResetAudiogram() {
        BaseCompatActivity.dateAudiogram.entryText = ""
        BaseCompatActivity.ra1.num = null
        BaseCompatActivity.ra2.num = null
        BaseCompatActivity.ra3.num = null
        BaseCompatActivity.ra4.num = null
        BaseCompatActivity.ra5.num = null
        BaseCompatActivity.ra6.num = null
        BaseCompatActivity.ra7.num = null
        BaseCompatActivity.la1.num = null
        BaseCompatActivity.la2.num = null
        BaseCompatActivity.la3.num = null
        BaseCompatActivity.la4.num = null
        BaseCompatActivity.la5.num = null
        BaseCompatActivity.la6.num = null
        BaseCompatActivity.la7.num = null
        BaseCompatActivity.rb1.num = null
        BaseCompatActivity.rb2.num = null
        BaseCompatActivity.rb3.num = null
        BaseCompatActivity.rb4.num = null
        BaseCompatActivity.rb5.num = null
        BaseCompatActivity.rb6.num = null
        BaseCompatActivity.rb7.num = null
        BaseCompatActivity.lb1.num = null
        BaseCompatActivity.lb2.num = null
        BaseCompatActivity.lb3.num = null
        BaseCompatActivity.lb4.num = null
        BaseCompatActivity.lb5.num = null
        BaseCompatActivity.lb6.num = null
        BaseCompatActivity.lb7.num = null
    }

    /**
     * Clears all episode fields, the audiogram included, but leaves two things untouched: the
     * fields that only ResetData clears (gender, risk factors, month and the others listed there)
     * and the study ID.
     */
    fun ResetNonDemographicData() {
        // Reuses ResetAudiogram, so the list of audiogram slots lives in one place and any slot
        // added there is cleared here too.
        ResetAudiogram()
        BaseCompatActivity.dateOfEpisodeEntry.entryText = ""
        BaseCompatActivity.multipleSurgeriesEntry.entryText = ""
        BaseCompatActivity.previousAttemptsEntry.entryText = ""
        BaseCompatActivity.preWordRightEntry.entryText = ""
        BaseCompatActivity.preWordLeftEntry.entryText = ""
        BaseCompatActivity.preEarPressureRightEntry.entryText = ""
        BaseCompatActivity.preEarPressureLeftEntry.entryText = ""
        BaseCompatActivity.preComplianceRightEntry.entryText = ""
        BaseCompatActivity.preComplianceLeftEntry.entryText = ""
        BaseCompatActivity.preCanalVolumeRightEntry.entryText = ""
        BaseCompatActivity.preCanalVolumeLeftEntry.entryText = ""
        BaseCompatActivity.numeratorEntry.entryText = ""
        BaseCompatActivity.otherE_material.entryText = ""
        BaseCompatActivity.otherO_material.entryText = ""
        BaseCompatActivity.otherT_material.entryText = ""
        BaseCompatActivity.otherT_position.entryText = ""
        BaseCompatActivity.otherOss_material.entryText = ""
        BaseCompatActivity.findingsCommentsEntry.entryText = ""
        BaseCompatActivity.otherComplication.entryText = ""
        BaseCompatActivity.otherComplication.entryText = ""
        BaseCompatActivity.postWordRightEntry.entryText = ""
        BaseCompatActivity.postWordLeftEntry.entryText = ""
        BaseCompatActivity.postEarPressureRightEntry.entryText = ""
        BaseCompatActivity.postEarPressureLeftEntry.entryText = ""
        BaseCompatActivity.postComplianceRightEntry.entryText = ""
        BaseCompatActivity.postComplianceLeftEntry.entryText = ""
        BaseCompatActivity.postCanalVolumeRightEntry.entryText = ""
        BaseCompatActivity.postCanalVolumeLeftEntry.entryText = ""
        // Groups that hold a single num are set to null, which leaves them with no value rather
        // than a default choice.
        BaseCompatActivity.sideGroup.num = null
        BaseCompatActivity.multipleGroup.num = null
        BaseCompatActivity.smokerGroup.num = null
        BaseCompatActivity.pneumatisationGroup.num = null
        BaseCompatActivity.valsalvaGroup.num = null
        BaseCompatActivity.cholesteatomaGroup.num = null
        BaseCompatActivity.classificationGroup.num = null
        BaseCompatActivity.effusionGroup.num = null
        BaseCompatActivity.dischargingGroup.num = null
        BaseCompatActivity.stateGroup.num = null
        BaseCompatActivity.approachGroup.num = null
        BaseCompatActivity.cohenGroup.num = null
        BaseCompatActivity.endoscopeLengthGroup.num = null
        BaseCompatActivity.mastoidectomyGroup.num = null
        BaseCompatActivity.earCanalGroup.num = null
        BaseCompatActivity.obliterationGroup.num = null
        BaseCompatActivity.accessGroup.num = null
        BaseCompatActivity.tympanicGroup.num = null
        BaseCompatActivity.t_positionGroup.num = null
        BaseCompatActivity.ossicularGroup.num = null
        BaseCompatActivity.oss_materialGroup.num = null
        BaseCompatActivity.pocketLocationGroup.num = null
        BaseCompatActivity.pocketMobilityGroup.num = null
        BaseCompatActivity.perfSizeGroup.num = null
        BaseCompatActivity.chordaTympaniGroup.num = null
        BaseCompatActivity.tensorTympaniGroup.num = null
        BaseCompatActivity.otorrhoeaGroup.num = null
        BaseCompatActivity.prosthesisGroup.num = null
        // Groups holding several selections keep two lists, checks and nums. Both are emptied,
        // here and in the block below, so neither keeps old entries. A new group of this kind has
        // to be added to both blocks.
        BaseCompatActivity.symptomsGroup.checks.clear()
        BaseCompatActivity.aimGroup.checks.clear()
        BaseCompatActivity.contralateralGroup.checks.clear()
        BaseCompatActivity.diagnosesGroup.checks.clear()
        BaseCompatActivity.stamGroup.checks.clear()
        BaseCompatActivity.recidivismGroup.checks.clear()
        BaseCompatActivity.stage3Group.checks.clear()
        BaseCompatActivity.fistulaGroup.checks.clear()
        BaseCompatActivity.stage4Group.checks.clear()
        BaseCompatActivity.perfLocationGroup.checks.clear()
        BaseCompatActivity.ossicleErodedGroup.checks.clear()
        BaseCompatActivity.ossicleFixedGroup.checks.clear()
        BaseCompatActivity.mucosaGroup.checks.clear()
        BaseCompatActivity.e_materialGroup.checks.clear()
        BaseCompatActivity.endoscopeSizeGroup.checks.clear()
        BaseCompatActivity.endoscopeAngleGroup.checks.clear()
        BaseCompatActivity.o_flapGroup.checks.clear()
        BaseCompatActivity.o_materialGroup.checks.clear()
        BaseCompatActivity.t_materialGroup.checks.clear()
        BaseCompatActivity.otoscopicGroup.checks.clear()
        BaseCompatActivity.complicationGroup.checks.clear()
        BaseCompatActivity.symptomsGroup.nums.clear()
        BaseCompatActivity.aimGroup.nums.clear()
        BaseCompatActivity.contralateralGroup.nums.clear()
        BaseCompatActivity.diagnosesGroup.nums.clear()
        BaseCompatActivity.stamGroup.nums.clear()
        BaseCompatActivity.recidivismGroup.nums.clear()
        BaseCompatActivity.stage3Group.nums.clear()
        BaseCompatActivity.fistulaGroup.nums.clear()
        BaseCompatActivity.stage4Group.nums.clear()
        BaseCompatActivity.perfLocationGroup.nums.clear()
        BaseCompatActivity.ossicleErodedGroup.nums.clear()
        BaseCompatActivity.ossicleFixedGroup.nums.clear()
        BaseCompatActivity.mucosaGroup.nums.clear()
        BaseCompatActivity.e_materialGroup.nums.clear()
        BaseCompatActivity.endoscopeSizeGroup.nums.clear()
        BaseCompatActivity.endoscopeAngleGroup.nums.clear()
        BaseCompatActivity.o_flapGroup.nums.clear()
        BaseCompatActivity.o_materialGroup.nums.clear()
        BaseCompatActivity.t_materialGroup.nums.clear()
        BaseCompatActivity.otoscopicGroup.nums.clear()
        BaseCompatActivity.complicationGroup.nums.clear()
    }

    /**
     * Clears only studyIDEntry. ResetData does not call this, so the study ID survives a full data
     * reset unless this method is also called.
     */
    fun ResetPatient() {
        BaseCompatActivity.studyIDEntry.entryText = ""
    }

    /**
     * Full reset. It clears episode data and the audiogram through ResetNonDemographicData, then
     * the bookkeeping through ResetInstances, then the fields that only this method clears, such
     * as genderGroup and riskFactorsGroup.
     */
    fun ResetData() {
        ResetNonDemographicData()
        ResetInstances()
        BaseCompatActivity.entryType = ""
        BaseCompatActivity.lastPreOpEntry.entryText = ""
        BaseCompatActivity.monthEntry.entryText = ""
        BaseCompatActivity.diagnosesEntry.entryText = ""
        BaseCompatActivity.demoCommentsEntry.entryText = ""
        // genderGroup holds one num, so it becomes null. riskFactorsGroup below has both checks
        // and nums, so both lists are emptied.
        BaseCompatActivity.genderGroup.num = null
        BaseCompatActivity.otherRiskFactor.entryText = ""
        BaseCompatActivity.riskFactorsGroup.checks.clear()
        BaseCompatActivity.riskFactorsGroup.nums.clear()
    }
}
