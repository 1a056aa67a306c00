/**
 * A task the player has accepted (script command 21). completed is set when the task is done
 * (command 26); updated marks the task with a badge in the task list (set with completed, or
 * alone by command 44).
 */
class Effect {
    static TaskEntry[] tasks = null;

    int id;
    boolean completed = false;
    boolean updated = false;

    Effect(BattleScreen screen, int id) {
        this.id = id;
    }

    // The entry of /option/task.txt with this id; ids need not match the line order.
    static TaskEntry entryOf(int id) {
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].id == id) {
                return tasks[i];
            }
        }
        return null;
    }

    static String nameOf(int id, BattleScreen screen) {
        return entryOf(id).name;
    }

    static int rewardOf(int id, BattleScreen screen) {
        return entryOf(id).reputation;
    }
}
