package com.valtavo.lib.feature.faq

/**
 * Adapter of the FAQ question list. The tree has no FAQ screen; what is kept is the click listener
 * type that CallbackDispatcher implements.
 */
class QuestionListAdapter {

    /**
     * Clicks on a question of the list. CallbackDispatcher, its only implementer, overrides no
     * member for it, so it declares none.
     */
    interface OnItemClickListener
}
