/** One task of /option/task.txt. */
class TaskEntry {
    int id;
    int reputation; // reputation paid when the task is completed
    String name;
    String intro;
}
