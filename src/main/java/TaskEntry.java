/** One task of /option/task.txt. */
class TaskEntry {
    int id;
    int sw; // reputation paid when the task is completed
    String name;
    String intro;
}
