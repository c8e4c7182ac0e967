package belvovio.GUIManagers

class CheckGroupCustom(val name: String) {
    /**
     * Holds the num of each checked box; EntryManager.InitCheckGroup treats membership here as
     * checked.
     */
    var nums = mutableListOf<Int>()
    // checkbox view id -> [num, isChecked, name]
    var checks = hashMapOf<Int, List<Any?>>()
}
