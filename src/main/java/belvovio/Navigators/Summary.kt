/*
 * Shows a read-only summary of one data-entry form and builds the JSON payload that the next
 * screen sends on. onCreate picks a branch by entryType ("Demographics", "PreOp", "PostOp" or
 * "Surgery"), sets the heading, and writes REDCap event and instrument keys into firstRecord. Each
 * branch passes the form's entries and groups to Import helpers together with a label, a record
 * key and a summary TextView. The records are serialized into a JSON array and stored on this
 * activity's own intent under "Record", which the continue item later forwards to ImportData.
 * Finally, summary lines left empty or holding only a label are hidden.
 */
package belvovio.Navigators

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.google.android.material.bottomnavigation.BottomNavigationView

import belvovio.GUIManagers.BaseCompatActivity
import belvovio.Operation.ExtraSurgicalProcedures
import belvovio.OtherEntries.Demographics
import belvovio.OtherEntries.PostOpData
import belvovio.OtherEntries.PreOpData
import belvovio.R
import belvovio.REDCapAccessers.ImportData

import org.json.JSONArray
import org.json.JSONObject

class Summary : BaseCompatActivity() {
    /**
     * Handles the two bottom-navigation items. Returning true marks the item as handled and shown
     * selected, and any other item id returns false. The listener only reads the "Record" extra
     * when an item is tapped, which is after onCreate has stored it.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            return when(item.itemId) {
                R.id.navigation_continue -> {
                    // Here intent still means this activity's own intent, because the local val on
                    // the next line shadows it only from that point on. The value is the JSON
                    // array string that onCreate put under "Record".
                    val data = intent.getStringExtra("Record")
                    val intent = Intent(this@Summary, ImportData::class.java)
                    intent.putExtra("Data", data)
                    // Forwards the payload under the different key "Data". This activity is not
                    // finished here, so it stays on the back stack.
                    startActivity(intent)
                    true
                }
                R.id.navigation_back -> {
                    // Back goes to the form that matches entryType. For example, "PostOp" opens
                    // PostOpData, while any other value, including an unmatched or null one, falls
                    // through to SelectEntry.
                    when(entryType) {
                        "PreOp" -> {
                            displayView(PreOpData::class.java)
                            true
                        }
                        "Demographics" -> {
                            displayView(Demographics::class.java)
                            true
                        }
                        "PostOp" -> {
                            displayView(PostOpData::class.java)
                            true
                        }
                        "Surgery" -> {
                            displayView(ExtraSurgicalProcedures::class.java)
                            true
                        }
                        else -> {
                            displayView(SelectEntry::class.java)
                            true
                        }
                    }
                }
                else -> false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {//Summary parses the info input into the entry, and prepares it to be inserted into the RedCap
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)
        //Initialise TextViews to display collected data
        val navMenu = findViewById<BottomNavigationView>(R.id.summaryNavMenu)
        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val textViewTop1 = findViewById<TextView>(R.id.summary1)
        val textViewTop2 = findViewById<TextView>(R.id.summary2)
        val textViewTop3 = findViewById<TextView>(R.id.summary3)
        val textViewTop4 = findViewById<TextView>(R.id.summary4)
        val textViewTop5 = findViewById<TextView>(R.id.summary5)
        val textViewTop6 = findViewById<TextView>(R.id.summary6)
        val textViewTop7 = findViewById<TextView>(R.id.summary7)
        val textViewTop8 = findViewById<TextView>(R.id.summary8)
        val textViewTop9 = findViewById<TextView>(R.id.summary9)
        val textViewTop10 = findViewById<TextView>(R.id.summary10)
        val textViewTop11 = findViewById<TextView>(R.id.summary11)
        val textViewTop12 = findViewById<TextView>(R.id.summary12)
        val textViewTop13 = findViewById<TextView>(R.id.summary13)
        val textViewTop14 = findViewById<TextView>(R.id.summary14)
        val textViewTop15 = findViewById<TextView>(R.id.summary15)
        val textViewTop16 = findViewById<TextView>(R.id.summary16)
        val textViewTop17 = findViewById<TextView>(R.id.summary17)
        val textViewTop18 = findViewById<TextView>(R.id.summary18)
        val textViewTop19 = findViewById<TextView>(R.id.summary19)
        val textViewTop20 = findViewById<TextView>(R.id.summary20)
        val textViewTop21 = findViewById<TextView>(R.id.summary21)
        val textViewTop22 = findViewById<TextView>(R.id.summary22)
        val textViewTop23 = findViewById<TextView>(R.id.summary23)
        val textViewTop24 = findViewById<TextView>(R.id.summary24)
        val textViewTop25 = findViewById<TextView>(R.id.summary25)
        val textViewTop26 = findViewById<TextView>(R.id.summary26)
        val textViewTop27 = findViewById<TextView>(R.id.summary27)
        val textViewTop28 = findViewById<TextView>(R.id.summary28)
        val textViewTop29 = findViewById<TextView>(R.id.summary29)
        // summary30 is not looked up here. It is fetched only inside the obliteration branch,
        // where it is the first view passed for obliteration material. The hiding loop at the end
        // still reaches it by name.
        val textViewTop31 = findViewById<TextView>(R.id.summary31)
        val textViewTop32 = findViewById<TextView>(R.id.summary32)
        val textViewTop33 = findViewById<TextView>(R.id.summary33)
        val textViewTop34 = findViewById<TextView>(R.id.summary34)
        val textViewTop35 = findViewById<TextView>(R.id.summary35)
        val textViewTop36 = findViewById<TextView>(R.id.summary36)
        val textViewTop37 = findViewById<TextView>(R.id.summary37)
        val textViewTop38 = findViewById<TextView>(R.id.summary38)
        val textViewTop39 = findViewById<TextView>(R.id.summary39)
        val textViewTop40 = findViewById<TextView>(R.id.summary40)
        val textViewTop41 = findViewById<TextView>(R.id.summary41)
        val textViewTop42 = findViewById<TextView>(R.id.summary42)
        //Create 2 JSONObject to store two endpoints of data
        val firstRecord = JSONObject()
        // firstRecord carries the form's answers. idRecord is a second row that holds only the
        // study ID, its completion status and, for every type except Demographics, the same
        // redcap_event_name as firstRecord.
        val idRecord = JSONObject()
        //Store the study ID in both records
        idRecord.put("study_id", studyIDEntry.entryText)
        firstRecord.put("study_id", studyIDEntry.entryText)
        // In REDCap, a form status of 2 means Complete. Every *_complete key set below uses the
        // same value.
        idRecord.put("study_id_complete", 2)

        //Check whether this is entry consists of demographic/preop/surgical data and act accordingly
        val headingView = findViewById<TextView>(R.id.entry_title)
        // The four type checks are separate ifs and compare exact strings. For any other
        // entryType, both records keep only their study ID keys and all summary views are left as
        // the layout set them.
        if (entryType == "Demographics") {
            headingView.text = "Demographics"
            firstRecord.put("redcap_event_name", "demography_form_arm_1")
            // Each Import call receives a source, a display label, a record key, the summary view
            // to fill and firstRecord. Keys ending in three underscores follow REDCap's checkbox
            // naming, where each choice is exported as prefix plus choice code.
            ImportText(monthEntry, "Month of Birth (MM/YYYY)", "month_of_birth", textViewTop1, firstRecord)
            ImportText(demoCommentsEntry, "Comments", "comments", textViewTop6, firstRecord)
            ImportRadio(genderGroup, "Gender", "sex", textViewTop2, firstRecord)
            //Import the risk factors, including any 'other' risk factor
            ImportChecksWithOther(riskFactorsGroup, otherRiskFactor,"Risk Factors", "Other Risk Factor", "risk_factors___", "other_risk",
                textViewTop3, textViewTop4, R.id.rf_other, firstRecord)
            //Check if 'other diagnoses' text has been added, and save it to the record
            val diagnoses = diagnosesEntry.entryText
            // An empty string counts as no other diagnosis. For example, diagnoses "asthma" gives
            // other_diagnoses 2 and other_diagnoses_text "asthma" and fills summary5, while ""
            // gives other_diagnoses 0 and leaves summary5 for the hiding loop.
            if (diagnoses != "") {
                firstRecord.put("other_diagnoses", 2)
                firstRecord.put("other_diagnoses_text", diagnoses)
                val string = "<b>Other Diagnoses</b>: $diagnoses"
                textViewTop5.text = Html.fromHtml(string)
            } else {
                firstRecord.put("other_diagnoses", 0)
            }
            firstRecord.put("basic_demography_form_complete", 2)
        }
        if ((entryType == "PreOp")) {
            headingView.text = "Pre-op Data"
            // PreOp, PostOp and Surgery all write the event name into both records, so the two
            // rows sent for the same study ID refer to the same event.
            firstRecord.put("redcap_event_name", "preop_status_arm_1")
            idRecord.put("redcap_event_name", "preop_status_arm_1")
            firstRecord.put("redcap_repeat_instrument", "preop_data")
            // The repeat instrument and instance are written as given, and instance is not checked
            // here. The episode date and side number go into the record directly with no summary
            // line.
            firstRecord.put("redcap_repeat_instance", instance)
            val episodeDate = dateOfEpisodeEntry.entryText
            val sideNum = sideGroup.num
            firstRecord.put("date_preop", episodeDate)
            firstRecord.put("side_preop", sideNum)
            // PreOp uses summary1 through summary16. Summary9 to summary16 hold the hearing
            // measures, and PostOp reuses the same positions for its matching keys.
            ImportText(lastPreOpEntry, "Date of Last Pre-Op", "last_preop", textViewTop4, firstRecord)
            ImportText(previousAttemptsEntry, "Number of previous surgeries done for same ear pathology", "previous_surgery",
                textViewTop5, firstRecord)
            ImportText(preWordLeftEntry, "Word recognition score (left ear)", "preopwrsleft", textViewTop9,
                firstRecord)
            ImportText(preWordRightEntry, "Word recognition score (right ear)", "preopwrsright", textViewTop10,
                firstRecord)
            ImportText(preEarPressureLeftEntry, "Middle ear pressure (left ear)", "preopmepleft", textViewTop11,
                firstRecord)
            ImportText(preEarPressureRightEntry, "Middle ear pressure (right ear)", "preopmepright", textViewTop12,
                firstRecord)
            ImportText(preComplianceLeftEntry, "Compliance (left ear)", "preopcomplianceleft", textViewTop13,
                firstRecord)
            ImportText(preComplianceRightEntry, "Compliance (right ear)", "preopcomplianceright", textViewTop14,
                    firstRecord)
            ImportText(preCanalVolumeLeftEntry, "Ear canal volume (left ear)", "preopvolleft", textViewTop15,
                    firstRecord)
            ImportText(preCanalVolumeRightEntry, "Ear canal volume (right ear)", "preopvolright", textViewTop16,
                    firstRecord)
            // The call order does not have to follow the view numbers, because each call names its
            // own target view.
            ImportRadio(smokerGroup, "Smoker", "smoker", textViewTop1, firstRecord)
            ImportRadio(pneumatisationGroup, "Pneumatisation", "pneumatisation", textViewTop7, firstRecord)
            ImportRadio(valsalvaGroup, "Valsalva", "valsalva", textViewTop8, firstRecord)
            ImportChecks(symptomsGroup, "Symptoms","symptoms___", textViewTop2, firstRecord)
            ImportChecks(aimGroup, "Aim","aim___", textViewTop3, firstRecord)
            ImportChecks(contralateralGroup,"Contralateral ear", "opposite_ear___", textViewTop6, firstRecord)
            firstRecord.put("preop_data_complete", 2)
        }
        // Mirrors the PreOp branch with postop keys and the postop repeat instrument, and shares
        // the same dateOfEpisodeEntry and sideGroup sources.
        if (entryType == "PostOp") {
            headingView.text = "Post-op Data"
            firstRecord.put("redcap_event_name", "postop_status_arm_1")
            idRecord.put("redcap_event_name", "postop_status_arm_1")
            firstRecord.put("redcap_repeat_instrument", "postop_data")
            firstRecord.put("redcap_repeat_instance", instance)
            val episodeDate = dateOfEpisodeEntry.entryText
            val sideNum = sideGroup.num
            firstRecord.put("date_postop", episodeDate)
            firstRecord.put("side_postop", sideNum)
            ImportText(postWordLeftEntry, "Word recognition score (left ear)", "postopwrsleft", textViewTop9,
                firstRecord)
            ImportText(postWordRightEntry, "Word recognition score (right ear)", "postopwrsright", textViewTop10,
                firstRecord)
            ImportText(postEarPressureLeftEntry, "Middle ear pressure (left ear)", "postopmepleft", textViewTop11,
                firstRecord)
            ImportText(postEarPressureRightEntry, "Middle ear pressure (right ear)", "postopmepright", textViewTop12,
                firstRecord)
            ImportText(postComplianceLeftEntry, "Compliance (left ear)", "postopcomplianceleft", textViewTop13,
                    firstRecord)
            ImportText(postComplianceRightEntry, "Compliance (right ear)", "postopcomplianceright", textViewTop14,
                    firstRecord)
            ImportText(postCanalVolumeLeftEntry, "Ear canal volume (left ear)", "postopvolleft", textViewTop15,
                    firstRecord)
            ImportText(postCanalVolumeRightEntry, "Ear canal volume (right ear)", "postopvolright", textViewTop16,
                    firstRecord)
            ImportRadio(otorrhoeaGroup, "Otorrhoea (as noted by patient)", "postop_otorrhoea", textViewTop1, firstRecord)
            ImportRadio(prosthesisGroup, "Ossicular prosthesis","orp_status", textViewTop3, firstRecord)
            ImportChecks(otoscopicGroup, "Otoscopic appearance","postop_otoscopy___", textViewTop2, firstRecord)
            // The complication list has its own "other" text and view id, and its two summary
            // lines go to summary4 and summary5.
            ImportChecksWithOther(complicationGroup, otherComplication, "Complications", "Other Complications", "postop_complication___",
                "other_complication", textViewTop4, textViewTop5, R.id.complication_other, firstRecord)
            firstRecord.put("postop_data_complete", 2)
        }

        if (entryType == "Surgery") {
            headingView.text = "Operation Summary"
            firstRecord.put("redcap_event_name", "operation_arm_1" )
            idRecord.put("redcap_event_name", "operation_arm_1")
            firstRecord.put("redcap_repeat_instrument", "surgical_information")
            firstRecord.put("redcap_repeat_instance", instance)
            val episodeDate = dateOfEpisodeEntry.entryText
            val sideNum = sideGroup.num
            firstRecord.put("date_surgery", episodeDate)
            // Only num 1 sets multiple_visit_today to 1. Because toIntOrNull yields null for
            // non-numeric text, and Android's JSONObject.put removes a key when given null, text
            // such as "two" leaves nth_episode_today out of the record.
            if (multipleGroup.num == 1) {
                firstRecord.put("multiple_visit_today", 1)
                firstRecord.put("nth_episode_today",
                    multipleSurgeriesEntry.entryText.toIntOrNull())
            } else {
                firstRecord.put("multiple_visit_today", 0)
            }
            firstRecord.put("side_surgery", sideNum)
            //Import Diagnosis information
            if (diagnosesGroup.checks[R.id.cholesteatoma]!![1] == true) {
                val cholesteatomaView = findViewById<TextView>(R.id.cholesteatoma)
                cholesteatomaView.visibility = View.VISIBLE
                firstRecord.put("diagnosis___1", 1)
                firstRecord.put("cholesteatoma", cholesteatomaGroup.num)
                // Any cholesteatoma answer other than exactly 1 writes a fixed "No" line to
                // summary5 and stage 0. An answer of 1 imports classification, recidivism and
                // extent, and takes the stage from CollectStage().
                if (cholesteatomaGroup.num != 1) {
                    textViewTop5.text = Html.fromHtml("<b>Cholesteatoma present: </b>: No")
                    firstRecord.put("stage_of_cholesteatoma", 0)
                } else {
                    ImportRadio(classificationGroup, "Classification of Cholesteatoma", "classification", textViewTop1, firstRecord)
                    ImportChecks(recidivismGroup, "Residivism of Cholesteateatoma", "recidivism___", textViewTop2, firstRecord)
                    ImportChecks(stamGroup, "Extent of Cholesteatoma", "extent_cholesteatoma___", textViewTop3, firstRecord)
                    firstRecord.put("stage_of_cholesteatoma", CollectStage())
                }
                // Stage 3 and stage 4 are imported whenever this diagnosis is selected, whatever
                // the cholesteatoma answer.
                ImportChecks(stage3Group, "Stage 3 (extracranial complications or pathologic conditions)",
                    "stage3___", textViewTop4, firstRecord)
                ImportChecks(stage4Group, "Stage 4 (intracranial complications)",
                    "stage4___", textViewTop6, firstRecord)
                //Check if fistula has been chosen, and then import new checkbox group
                for (checkId in stage3Group.checks.keys) {
                    if ((stage3Group.checks[checkId]!![1] == true) and (stage3Group.checks[checkId]!![0] == 2)) {
                        ImportChecks(fistulaGroup, "Fistula", "fistula___", textViewTop5, firstRecord)
                    }
                }
            } else {
                firstRecord.put("diagnosis___1", 0)
            }
            //Import general diagnosis information
            if (diagnosesGroup.checks[R.id.retraction_pocket]!![1] == true) {
                val pocketView = findViewById<TextView>(R.id.retraction_pocket)
                pocketView.visibility = View.VISIBLE
                firstRecord.put("diagnosis___2", 1)
                ImportRadio(pocketLocationGroup, "Retraction pocket location", "pocket_location", textViewTop7, firstRecord)
                ImportRadio(pocketMobilityGroup, "Retraction pocket mobility", "pocket_mobility", textViewTop8, firstRecord)
            } else {
                firstRecord.put("diagnosis___2", 0)
            }
            if (diagnosesGroup.checks[R.id.perforation]!![1] == true) {
                val perforationView = findViewById<TextView>(R.id.perforation)
                perforationView.visibility = View.VISIBLE
                firstRecord.put("diagnosis___3", 1)
                ImportRadio(perfSizeGroup, "Perforation size", "perforation_size", textViewTop10, firstRecord)
                ImportChecks(perfLocationGroup, "Perforation location", "perforation_location___", textViewTop9, firstRecord)
            } else {
                firstRecord.put("diagnosis___3", 0)
            }
            // Otosclerosis sets only the flag and has no heading or summary line.
            if (diagnosesGroup.checks[R.id.otosclerosis]!![1] == true) {
                firstRecord.put("diagnosis___4", 1)
            } else {
                firstRecord.put("diagnosis___4", 0)
            }
            //Show the operation section headings
            val operativeFindings = findViewById<TextView>(R.id.operative_findings)
            operativeFindings.visibility = View.VISIBLE

            val sameoView = findViewById<TextView>(R.id.sameo)
            sameoView.visibility = View.VISIBLE

            val atoView = findViewById<TextView>(R.id.ato)
            atoView.visibility = View.VISIBLE

            //Prepare to import surgical procedure data
            val surgicalProcedures = findViewById<TextView>(R.id.surgical_procedures)
            surgicalProcedures.visibility = View.VISIBLE

            // Findings and the five main procedure radios are imported unconditionally. The num
            // values tested below are read after these calls.
            ImportText(findingsCommentsEntry, "Comments", "op_findings_comment", textViewTop16, firstRecord)
            ImportRadio(dischargingGroup, "Active discharging peri-operative", "peri_operative", textViewTop14, firstRecord)
            ImportRadio(effusionGroup, "Presence of middle ear effusion", "middle_ear_effusion", textViewTop15,
                    firstRecord)
            ImportChecks(ossicleErodedGroup, "Ossicle eroded", "ossicle_eroded___", textViewTop11, firstRecord)
            ImportChecks(ossicleFixedGroup, "Ossicle fixed", "ossicle_fixed___", textViewTop12, firstRecord)
            ImportChecks(mucosaGroup, "Middle ear mucosa", "middle_ear_mucosa___", textViewTop13, firstRecord)
            ImportRadio(stateGroup, "State of Surgery", "s_stateofsurgery", textViewTop17, firstRecord)
            ImportRadio(approachGroup, "Approach", "a_approach", textViewTop19, firstRecord)
            ImportRadio(mastoidectomyGroup, "Mastoidectomy", "m_mastoid", textViewTop24, firstRecord)
            ImportRadio(earCanalGroup, "Ear canal reconstruction", "e_eam_recon", textViewTop25, firstRecord)
            ImportRadio(obliterationGroup, "Obliteration of mastoid cavity", "o_obliteration", textViewTop28, firstRecord)

            // Previous surgeries are asked for only when stateGroup.num is 1 or 2. For example,
            // with 3, nth_operation is absent and summary18 is left for the hiding loop.
            if ((stateGroup.num == 1) or (stateGroup.num == 2)) {
                ImportText(numeratorEntry, "Number of previous surgeries done on this ear", "nth_operation", textViewTop18,
                    firstRecord)
            }

            // The endoscope fields need both approach 1 and a Cohen value of 1, 2 or 3. With
            // approach 2, summary20 to summary23 stay unfilled.
            if (approachGroup.num == 1) {
                ImportRadio(cohenGroup, "Cohen MEEI classification", "cohen_classification", textViewTop20, firstRecord)
                if ((cohenGroup.num == 1) or (cohenGroup.num == 2) or (cohenGroup.num == 3)) {
                    ImportChecks(endoscopeSizeGroup, "Size of endoscope", "size_of_endoscope___", textViewTop21, firstRecord)
                    ImportChecks(endoscopeAngleGroup, "Angle of endoscope", "angle_of_endoscope___", textViewTop22, firstRecord)
                    ImportRadio(endoscopeLengthGroup, "Length of endoscope", "length_of_endoscope", textViewTop23, firstRecord)
                }
            }

            // Reconstruction material is collected only when ear canal reconstruction is 2 or 3,
            // and it fills summary26 and summary27.
            if ((earCanalGroup.num == 2) or (earCanalGroup.num == 3)) {
                ImportChecksWithOther(e_materialGroup, otherE_material, "Ear canal reconstruction material", "Other ear canal reconstruction material",
                    "eam_recon_material___", "other_eam_recon_mat", textViewTop26, textViewTop27, R.id.e_material_other,
                    firstRecord)
            }

            // Obliteration values 2 and 3 add the flap and the material. The material uses
            // summary30 and summary31.
            if ((obliterationGroup.num == 2) or (obliterationGroup.num == 3)) {
                ImportChecks(o_flapGroup, "Obliteration flap", "obliteration_flap___", textViewTop29, firstRecord)
                val textViewTop30 = findViewById<TextView>(R.id.summary30)
                ImportChecksWithOther(o_materialGroup, otherO_material, "Obliteration material", "Other obliteration material",
                    "obliteration_material___", "other_oblit_mat", textViewTop30, textViewTop31, R.id.o_material_other, firstRecord)
            }

            //Import non conditional internal fields
            ImportRadio(accessGroup, "Access to middle ear", "a_access", textViewTop32, firstRecord)
            ImportRadio(tympanicGroup, "Tympanic membrane", "t_tm_repair", textViewTop33, firstRecord)
            ImportRadio(ossicularGroup, "Ossicular chain", "o_ossiculoplasty", textViewTop38, firstRecord)
            // Graft material and graft position are collected only for tympanic membrane values 3
            // to 5, and fill summary34 to summary37.
            if ((tympanicGroup.num == 3) or (tympanicGroup.num == 4) or (tympanicGroup.num == 5)) {
                ImportChecksWithOther(t_materialGroup, otherT_material, "Tympanic membrane graft material",
                    "Other tympanic membrane material", "tm_graft_material___", "other_tm_graft_mat",
                    textViewTop34, textViewTop35, R.id.t_material_other, firstRecord)
                ImportRadioWithOther(t_positionGroup, otherT_position, "Tympanic membrane graft position",
                    "Other tympanic membrane position", "tm_graft_position", "other_tm_graft_pos",
                    textViewTop36, textViewTop37, R.id.t_position_other, firstRecord)
            }
            // Ossiculoplasty material needs an ossicular chain value from 3 to 10. For example, 2
            // skips it, while 7 fills summary39 and summary40.
            if ((ossicularGroup.num == 3) or (ossicularGroup.num == 4) or (ossicularGroup.num == 5)
                or (ossicularGroup.num == 6) or (ossicularGroup.num == 7) or (ossicularGroup.num == 8) or
                (ossicularGroup.num == 9) or (ossicularGroup.num == 10)) {
                ImportRadioWithOther(oss_materialGroup, otherOss_material, "Ossiculoplasty material", "Other ossiculoplasty material",
                    "orp_material", "other_orp_mat", textViewTop39, textViewTop40, R.id.oss_material_other, firstRecord)
            }

            // The chorda tympani and tendon cut radios are imported regardless of the earlier
            // answers.
            ImportRadio(chordaTympaniGroup, "Chorda tympani", "chorda_tympani", textViewTop41, firstRecord)
            ImportRadio(tensorTympaniGroup, "Tensor tympani tendon cut", "tympani_tendon_cut", textViewTop42, firstRecord)

            firstRecord.put("surgical_information_complete", 2)
        }
        // The array always holds firstRecord first and idRecord second, and an audiogram record,
        // when added, comes third.
        val records = JSONArray()
        records.put(firstRecord)
        records.put(idRecord)
        // An audiogram entered from this pre-op or post-op form goes with it, as that event's next
        // audiogram instance
        if ((entryType == "PreOp" && preopAudiogramEntered) || (entryType == "PostOp" && postopAudiogramEntered)) {
            val audiogramRecord = JSONObject()
            audiogramRecord.put("study_id", studyIDEntry.entryText)
            // JSONObject.get throws if the key is missing. The condition above admits only PreOp
            // and PostOp, and both branches have already set redcap_event_name.
            audiogramRecord.put("redcap_event_name", firstRecord.get("redcap_event_name"))
            audiogramRecord.put("redcap_repeat_instrument", "phenx_audiogram_hearing_test")
            // The instance comes from preopAudiogram or postopAudiogram, chosen by the same
            // entryType that passed the condition. ImportAudiogram then adds the test values to
            // this record.
            audiogramRecord.put("redcap_repeat_instance", if (entryType == "PreOp") preopAudiogram else postopAudiogram)
            audiogramRecord.put("date_of_audiogram", dateAudiogram.entryText)
            ImportAudiogram(audiogramRecord)
            records.put(audiogramRecord)
        }
        // Serialization happens after every record, including the audiogram, is complete. The
        // string is stored on this activity's own intent, which is where the continue handler
        // reads it.
        val recordString = records.toString()
        intent.putExtra("Record", recordString)
        //Hide summary views that are empty or show only a label without a value
        for (x in 1..42) {
            val identifier = resources.getIdentifier("summary$x", "id", this.packageName)
            val textView = findViewById<TextView>(identifier)
            // A line whose trimmed text ends with a colon is hidden unless it contains "Other:".
            // For example, "Smoker:" is hidden, "Smoker: Yes" stays, and "Other: " is kept by this
            // check.
            if (!textView.text.toString().contains("Other:")) {
                if (textView.text.toString().contains(":")) {
                    if (textView.text.trim()[textView.text.trim().lastIndex].toString() == ":") {
                        textView.visibility = View.GONE
                    }
                }
            }
            // An empty or whitespace-only view is hidden in every case, including lines that
            // contain "Other:".
            if ((textView.text.trim().toString().isEmpty()) or (textView.text.trim().toString() == "")) {
                textView.visibility = View.GONE
            }
        }
    }
}
