/*
 * Holds the app's fixed constants as enums nested in one object. Each entry carries a single
 * value: string keys for intent extras, integer codes for measurement questions, answers and
 * notifications, and short string codes for poses.
 */
package com.dratefen.stressscan.model.enumerate

object BaseSetting {

    enum class IntentExtraName(val intentName: String) {
        RESULTLIST("INTENT_RESULTLIST"),
        EDITFLG("INTENT_EDITFLG"),
        RESULTFLG("INTENT_RESULTFLG"),
        TAGLIST("INTENT_TAGLIST"),
        TARGETINGQALIST("INTENT_TARGETINGQALIST"),
        TARGETINGAGE("INTENT_TARGETINGAGE"),
        TARGETINGGENDER("INTENT_TARGETINGGENDER"),
        STARTMEASURE_FLG("INTENT_START_MEASURE"),
        FROM_STARTACTIVITY_FLG("INTENT_FROM_STARTACTIVITY"),
        NOTIFICATIONID("INTENT_NOTIFICATIONID"),
        NOTICE_URL("INTENT_NOTICE_URL"),
        NOTICE_TITLE("INTENT_NOTICE_TITLE"),
        NOTIFICATION_FLG("INTENT_NOTIFICATION_FLG"),
        NOTIFICATION_HOUR("INTENT_NOTIFICAION_HOUR"),
        NOTIFICATION_MINUTE("INTENT_NOTIFICATION_MINUTE"),
        MEASURE_TAG_LIST("MEASURE_TAG_LIST")
    }

    enum class MeasureQuestionFlg(val questionFlg: Int){
        SLEEP(1),
        FEELING(2),
        POSE(3)
    }

    /**
     * Answer codes are grouped by question but not numbered in order. Feeling answers use 5, 6 and
     * 12, and pose answers use 7, 8 and 11, so a numeric range cannot tell which question an
     * answer belongs to.
     */
    enum class MeasureAnswerID(val answerID: Int){
        SLEEP03(1),
        SLEEP46(2),
        SLEEP79(3),
        SLEEP10(4),

        FEELINGPOSITIVE(5),
        FEELINGNEGATIVE(6),
        FEELINGNORMAL(12),


        POSESTAND(7),
        POSESIT(8),
        POSELIEFLAT(11)
    }

    enum class notificationID(val notificationID: Int){
        DEF_NOTIFICATION(100),
        DEF_NOTIFICATION_2(101),
        DEF_NOTIFICATION_3(102),
    }

    enum class MeasurePoseString(val pose: String){
        STANDING("st"),
        SITTING("si"),
        LYING("ly")
    }

}
