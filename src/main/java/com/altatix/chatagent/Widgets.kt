/*
 * Names each widget kind as a string constant, gathers all of them into one list, and builds a
 * widget id from a tool context's turn and call ids.
 */
package com.altatix.chatagent

object Widgets {
    /**
     * Other code sees only these string values, so changing one changes every string comparison
     * made through its constant.
     */
    const val CODE = "code"
    const val WALKTHROUGH = "walkthrough"
    const val CALL_PATH = "call_path"
    const val ACTIVITY = "activity_diagram"
    const val SEQUENCE = "sequence_diagram"
    const val DATABASE = "database_diagram"
    const val EDIT = "code_edit"
    const val DEMO = "demo_feature"
    const val DEMO_OPTIONS = "demo_options"
    const val DEMO_LIVE = "demo_live"
    const val DEMO_RUNNERS = "demo_runners"
    const val DEMO_RECORD = "demo_record"
    const val CHOICES = "choices"
    const val CLASSES = "class_diagram"
    const val SCENE = "scene"
    const val DRAWING = "drawing"
    const val TRACE = "trace"
    const val EXPLAINER = "explainer"
    const val MANIM_VIDEO = "manim_video"
    const val CLOUD_SIGN_IN = "cloud_sign_in"
    const val CLOUD_CONNECT = "cloud_connect"
    const val DATABASE_CONNECT = "database_connect"
    const val CLOUD_TIMESERIES = "cloud_timeseries"
    const val CLOUD_LOGS = "cloud_logs"
    const val CLOUD_BREAKDOWN = "cloud_breakdown"
    const val CLOUD_BOARD = "cloud_board"
    const val KUBE_ADD_EKS = "kube_add_eks"

    const val OBSERVE_START = "observe_start"
    const val OBSERVE_TRACE = "observe_trace"
    const val OBSERVE_LATENCY = "observe_latency"
    const val OBSERVE_SERVICES = "observe_services"
    const val OBSERVE_INSTRUMENT = "observe_instrument"
    const val OBSERVE_CODE_SETUP = "observe_code_setup"
    const val STRESS_PLAN = "stress_plan"
    const val REVIEW_REQUIREMENTS = "review_requirements"
    const val LINT_RULE = "lint_rule"

    /**
     * Holds every constant above once, in its own order; a new constant must be added here too, or
     * it is missing from this list.
     */
    val COMPONENTS = listOf(
        CODE, WALKTHROUGH, CALL_PATH, ACTIVITY, SEQUENCE, DATABASE, EDIT, DEMO,
        DEMO_OPTIONS, DEMO_LIVE, DEMO_RUNNERS, DEMO_RECORD,
        CHOICES, CLASSES, SCENE, DRAWING, TRACE, EXPLAINER,
        CLOUD_SIGN_IN, CLOUD_CONNECT, CLOUD_TIMESERIES, CLOUD_LOGS, CLOUD_BREAKDOWN, CLOUD_BOARD,
        DATABASE_CONNECT, KUBE_ADD_EKS, MANIM_VIDEO,
        OBSERVE_START, OBSERVE_TRACE, OBSERVE_LATENCY, OBSERVE_SERVICES,
        OBSERVE_INSTRUMENT, OBSERVE_CODE_SETUP, STRESS_PLAN,
        REVIEW_REQUIREMENTS, LINT_RULE,
    )

    /**
     * Joins the ids with a colon, so turn t1 and call c2 give t1:c2; ids stay distinct only while
     * each turn's call ids differ.
     */
    fun id(context: ToolContext): String = "${context.turnId}:${context.callId}"
}
